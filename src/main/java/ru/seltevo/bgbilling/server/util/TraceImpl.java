/*
 * Accumulates trace lines in a buffer, each followed by a newline, and getReport returns them all
 * as one text.
 */
package ru.seltevo.bgbilling.server.util;

/**
 * Collects the trace lines as text.
 */
public class TraceImpl implements Trace {

    private final StringBuffer report = new StringBuffer();

    @Override
    public void add(String message) {
        report.append(message).append("\n");
    }

    public String getReport() {
        return report.toString();
    }
}
