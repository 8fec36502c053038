/*
 * Client side exception with a fixed error code. The constructors that take no code, including the
 * one with a cause, set the code to 0.
 */
package de.brilaro.cewe.xtci;

/**
 * Thrown by the client side of the order service (XTCIService) when a call cannot be made, e.g.
 * no session or invalid input; errors of the server itself are XTCIExceptions.
 */
public class XTCIServiceException extends CodeException {

    private static final long serialVersionUID = 1L;

    /**
     * Set once in each constructor and returned by getErrorcode; it is 0 when the caller gave no
     * code.
     */
    private final int errorcode;

    public XTCIServiceException(String message) {
        this(message, 0);
    }

    public XTCIServiceException(String message, int errorcode) {
        super(message);
        this.errorcode = errorcode;
    }

    public XTCIServiceException(String message, Throwable cause) {
        super(message, cause);
        this.errorcode = 0;
    }

    @Override
    public int getErrorcode() {
        return errorcode;
    }
}
