/*
 * Immutable serializable holder of the three payment page URLs, set once in the constructor and
 * only read afterwards.
 */
package de.brilaro.cewe.cart;

import java.io.Serializable;

/**
 * What the payment web page needs: the page to open and the URL prefixes that mean success and
 * failure.
 */
public class FormBasedPaymentData implements Serializable {
    /**
     * All three may be null, because the constructor stores them without checks.
     */
    private final String formBasedPaymentURL;
    private final String urlSuccess;
    private final String urlFailure;

    public FormBasedPaymentData(String formBasedPaymentURL, String urlSuccess, String urlFailure) {
        this.formBasedPaymentURL = formBasedPaymentURL;
        this.urlSuccess = urlSuccess;
        this.urlFailure = urlFailure;
    }

    public String getFormBasedPaymentURL() {
        return formBasedPaymentURL;
    }

    public String getUrlSuccess() {
        return urlSuccess;
    }

    public String getUrlFailure() {
        return urlFailure;
    }
}
