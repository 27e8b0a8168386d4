/*
 * Starts an external command given as one string, which Runtime.exec splits on whitespace, and
 * waits for it to exit only when asked. The one-argument form never waits, and the exit status is
 * never read.
 */
package seltevo.billing.server.wifi.util;

import java.io.IOException;

public class CommandUtil {

    public static void runCommand(String command, boolean waitFor)
            throws IOException {
        Process proc = Runtime.getRuntime().exec(command);
        // wait for the end of command execution
        if (waitFor) {
            try {
                proc.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void runCommand(String command) throws IOException {
        runCommand(command, false);
    }
}
