package seltevo.billing.server.processor;

/**
 * A login refused by its limits: 21 too many sessions, 22 phone, 23 time, 24 service amount,
 * 25 money amount, 26 login off, 27 calling phone.
 */
public class LC_LimitCheckerError extends LoginError {

    public LC_LimitCheckerError(int code) {
        super(code);
    }
}
