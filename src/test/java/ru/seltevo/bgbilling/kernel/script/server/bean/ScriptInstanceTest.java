/*
 * Checks that ScriptInstance finds the methods declared in a script's text without running it.
 * After eval with base bound to 4, the top-level code sets k to 40, so processRequest(1, 1)
 * returns 42.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

class ScriptInstanceTest {

    @Test
    void findsDeclaredMethodsAndInvokesThemWithArgs() throws Exception {
        Script script = new Script();
        script.setTitle("test");
        script.setScript("k = base * 10;\n"
                + "int processRequest(a, b) { return k + a + b; }\n"
                + "if (k > 0) { print(\"evaluated\"); }\n");

        assertEquals(Set.of("processRequest"), ScriptInstance.methodNames(script));
        assertTrue(ScriptInstance.methodExist(script, "processRequest"));
        assertFalse(ScriptInstance.methodExist(script, "postprocessRequest"));

        // The method lookups above are static and need no instance, but invoke depends on eval
        // having run first, since only the top-level code sets k.
        ScriptInstance instance = new ScriptInstance(script);
        instance.eval(System.out, System.err, Map.<String, Object>of("base", 4));
        assertEquals(42, instance.invoke("processRequest", 1, 1));
    }
}
