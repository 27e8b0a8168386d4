/*
 * Serves BeanShell script instances from one process-wide manager. On a miss, getScriptInstance
 * reads the file as UTF-8, evaluates it with the standard streams and an empty variable map, then
 * stores the instance; flushCache empties the map.
 */
package seltevo.billing.server.script.bean;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import bsh.EvalError;

import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;

import seltevo.billing.common.BGException;

/**
 * Keeps the evaluated script files, so each is read and evaluated once. After flushCache the
 * next use reads and evaluates the file anew.
 */
public class ScriptMachineManager {

    /**
     * Created eagerly, so getManager never returns null.
     */
    private static final ScriptMachineManager manager = new ScriptMachineManager();

    private final Map<String, ScriptInstance> cache = new HashMap<String, ScriptInstance>();

    public static ScriptMachineManager getManager() {
        return manager;
    }

    /** The evaluated script of the BeanShell file. */
    public synchronized ScriptInstance getScriptInstance(String fileName) throws BGException {
        // Keyed by the file name exactly as passed, so two spellings of one path are cached and
        // evaluated separately.
        ScriptInstance instance = cache.get(fileName);
        if (instance == null) {
            try {
                Script script = new Script();
                script.setTitle(fileName);
                script.setScript(new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8));
                instance = new ScriptInstance(script);
                instance.eval(System.out, System.err, new HashMap<String, Object>());
            } catch (IOException | EvalError e) {
                // Nothing is cached on failure, so the next call reads and evaluates the file
                // again.
                throw new BGException("Can't load script " + fileName + ": " + e.getMessage(), e);
            }
            cache.put(fileName, instance);
        }
        return instance;
    }

    /**
     * Synchronized like getScriptInstance, so clearing never overlaps a load.
     */
    public synchronized void flushCache() {
        cache.clear();
    }
}
