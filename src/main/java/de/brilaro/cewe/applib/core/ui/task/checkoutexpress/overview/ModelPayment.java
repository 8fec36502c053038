/*
 * Immutable description of one payment choice for the checkout overview: the backend payment
 * method, its fee, a display name, and whether the user may change it. Every field is set once in
 * the constructor and only read afterwards.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.core.i18n.Money;

public class ModelPayment {
    private final boolean modifable;
    private final Payment method;
    private final Money fee;
    private final String name;


    public ModelPayment(Payment method, Money fee,boolean modifable, String name ) {
        this.modifable = modifable;
        this.method = method;
        this.fee = fee;
        this.name = name;
    }

    public boolean isModifiable() {
        return modifable;
    }

    public Payment getPayment() {
        return method;
    }

    public Money getFee() {
        return fee;
    }

    public String getName() {
        return name;
    }

}
