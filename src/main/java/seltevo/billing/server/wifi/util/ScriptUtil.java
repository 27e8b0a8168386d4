/*
 * Runs the login, logout and init scripts named in the global config. Login and logout pass the
 * client IP as the first argument, and login passes further attributes after it. These start
 * through ProcessBuilder, with the configured base split on whitespace into separate tokens. The
 * init script goes through CommandUtil as one string. Each call blocks until the script exits, and
 * failures are logged, not thrown.
 */
package seltevo.billing.server.wifi.util;

import seltevo.billing.server.wifi.GlobalConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class ScriptUtil {

    private static Logger log = Logger.getLogger("wifiAgent");

    /**
     * Fetched once per instance. The script paths are read from it at each call.
     */
    GlobalConfig cfg = GlobalConfig.getGlobalConfig();

    public ScriptUtil() {
        init();
    }

    public void init() {
    }

    /*
     * Runs the login script with the ip followed by the given attributes.
     */
    public void runStartScript(String ip, List<String> atrList) {
        try {
            List<String> args = new ArrayList<String>();
            args.add(ip);
            args.addAll(atrList);

            // A null attribute list makes addAll throw. The exception is caught below and logged,
            // and the script does not run.
            runCommand(cfg.getLoginScript(), args);
        } catch (Exception ex) {
            log.error("", ex);

        }
    }

    private void runCommand(String command) throws IOException {
        log.info("script command: " + command);
        CommandUtil.runCommand(command, true);
    }

    private void runCommand(String base, List<String> args)
            throws IOException {
        List<String> cmd = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(String.valueOf(base));
        while (st.hasMoreTokens()) {
            cmd.add(st.nextToken());
        }
        cmd.addAll(args);
        log.info("script command: " + cmd);
        // The script's output is not read, so it is discarded rather than left to fill a pipe.
        Process proc = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            proc.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void runStopScript(String ip) {
        try {
            List<String> args = new ArrayList<String>();
            args.add(ip);
            runCommand(cfg.getLogoutScript(), args);
        } catch (Exception ex) {
            log.error("", ex);

        }
    }

    public void runInitScript() {
        try {
            String command = cfg.getInitScript() ;
            // Passed as one string, so Runtime.exec splits it on whitespace and ignores quotes.
            // The call waits for the script to exit.
            runCommand(command);
        } catch (Exception ex) {
            log.error("", ex);

        }
    }
}
