package ru.seltevo.common.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A print stream that sends each line written to it to a log4j logger.
 */
public class LoggingPrintStream extends PrintStream {

    /**
     * Replaces System.out and System.err: their lines go to the loggers "stdout" (INFO) and
     * "stderr" (ERROR). log4j is set up before the swap, so its console appenders keep the
     * original streams.
     */
    public static void assignToOutput() {
        Logger outLogger = Logger.getLogger("stdout");
        Logger errLogger = Logger.getLogger("stderr");
        System.setOut(new LoggingPrintStream(outLogger, Level.INFO, System.out));
        System.setErr(new LoggingPrintStream(errLogger, Level.ERROR, System.err));
    }

    /**
     * original receives what log4j itself prints while logging a line (for example its warning
     * that a logger has no appenders), which would otherwise come back here endlessly.
     */
    public LoggingPrintStream(Logger logger, Level level, PrintStream original) {
        super(new LineOutputStream(logger, level, original), true);
    }

    /**
     * Collects bytes up to a line end and logs the line without it.
     */
    private static class LineOutputStream extends OutputStream {

        private final Logger logger;
        private final Level level;
        private final PrintStream original;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        /** Set while a line is being logged; writes are synchronized, so only that thread sees it. */
        private boolean logging = false;

        LineOutputStream(Logger logger, Level level, PrintStream original) {
            this.logger = logger;
            this.level = level;
            this.original = original;
        }

        @Override
        public synchronized void write(int b) {
            if (logging) {
                original.write(b);
            } else if (b == '\n') {
                String text = line.toString();
                line.reset();
                if (text.endsWith("\r")) {
                    text = text.substring(0, text.length() - 1);
                }
                logging = true;
                try {
                    logger.log(level, text);
                } finally {
                    logging = false;
                }
            } else {
                line.write(b);
            }
        }
    }
}
