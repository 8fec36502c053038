/*
 * Describes how a cart is paid: a payment method plus, only for credit card payments, the card
 * itself. Instances are built through the two static factories. Together they keep the rule that
 * the card is set exactly when the method is CREDIT_CARD, and that a null argument is rejected.
 */
package de.brilaro.cewe.cart.model;

import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.CreditCard;

/**
 * Descripes a payment with methods and containing the informations of a given payment type
 */
public final class PaymentDescription {
    private final PaymentMethod method;
    private final CreditCard creditCard;

    protected PaymentDescription(PaymentMethod method, CreditCard creditCard) {
        this.method = method;
        this.creditCard = creditCard;
    }

    /**
     * Only way through the factories to get a CREDIT_CARD description; a null card throws
     * NullPointerException, so a credit card payment built here always carries its card.
     */
    public static PaymentDescription createPaymentCreditCard(CreditCard card) {
        if (card == null) {
            throw new NullPointerException();
        } else {
            return new PaymentDescription(PaymentMethod.CREDIT_CARD, card);
        }
    }

    /**
     * For every method except CREDIT_CARD; the card stays null, and passing CREDIT_CARD throws so
     * no card payment exists without a card.
     */
    public static PaymentDescription createPayment(PaymentMethod method) {
        if (method == null) {
            throw new NullPointerException();
        } else if (method == PaymentMethod.CREDIT_CARD) {
            throw new IllegalArgumentException("use the creditcard payment factory method");
        } else {
            return new PaymentDescription(method, null);
        }
    }


    public PaymentMethod getMethod() {
        return method;
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }
}
