/*
 * Immutable holder of one alarm, read by AlarmSender.sendAlarm. The key appears in brackets in the
 * log line. The cause, when given, is passed to the logger together with the text.
 */
package seltevo.billing.server.admin.errorlog.bean;

/**
 * An administrator alarm: its key (the kind of failure), title, text and, if any, the cause.
 */
public class AlarmErrorMessage {

    private final String key;
    private final String title;
    private final String message;
    private final Throwable throwable;

    /**
     * Alarm without a cause; getThrowable then returns null.
     */
    public AlarmErrorMessage(String key, String title, String message) {
        this(key, title, message, null);
    }

    public AlarmErrorMessage(String key, String title, String message, Throwable throwable) {
        this.key = key;
        this.title = title;
        this.message = message;
        this.throwable = throwable;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
