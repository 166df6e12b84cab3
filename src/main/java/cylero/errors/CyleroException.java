/*
 * Checked exception that carries an ErrorCode beside its message, so callers can branch on the
 * code and show its fixed user text.
 */
package cylero.errors;

/** Domain exception carrying {@link ErrorCode}. */
public final class CyleroException extends Exception {

    private final ErrorCode code;

    public CyleroException(ErrorCode code) {
        super(code.getUserMessage());
        this.code = code;
    }

    /**
     * The detail becomes getMessage(), while getUserMessage() still returns the code's text.
     */
    public CyleroException(ErrorCode code, String detail) {
        super(detail);
        this.code = code;
    }

    public CyleroException(ErrorCode code, Throwable cause) {
        super(code.getUserMessage(), cause);
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getUserMessage() {
        return code.getUserMessage();
    }
}
