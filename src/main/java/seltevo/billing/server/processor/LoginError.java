package seltevo.billing.server.processor;

/**
 * Why a login may not come in: the RADIUS error code sent back in the reject.
 */
public class LoginError {

    private final int code;

    public LoginError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
