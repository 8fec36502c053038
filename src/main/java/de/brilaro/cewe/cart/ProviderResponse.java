/*
 * Immutable, serializable result of a form-based payment, filled once in the constructor and only
 * read afterwards.
 */
package de.brilaro.cewe.cart;

import java.io.Serializable;

/**
 * The outcome of a form based payment: whether the provider reported success, a message and the
 * URL the payment page redirected to (its query identifies the transaction).
 */
public class ProviderResponse implements Serializable {
    /**
     * The constructor checks nothing, so message and redirectURL may be null.
     */
    private final boolean successful;
    private final String message;
    private final String redirectURL;

    public ProviderResponse(boolean successful, String message, String redirectURL) {
        this.successful = successful;
        this.message = message;
        this.redirectURL = redirectURL;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getMessage() {
        return message;
    }

    public String getRedirectURL() {
        return redirectURL;
    }
}
