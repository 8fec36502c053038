/*
 * Wraps the paymethod_fees element as a list of PaymethodFee entries, one per paymethod_fee child.
 * PricelistResponseContent holds it as its fourth section.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "paymethod_fees")
public class PaymethodFees implements java.io.Serializable {

    /**
     * Starts null on a new instance, and the getter returns this same list, so callers check for
     * null before iterating.
     */
    @ElementList(entry = "paymethod_fee", order = 1)
    protected List<PaymethodFee> paymethodFee;


    public List<PaymethodFee> getPaymethodFee() {
        return paymethodFee;
    }

    public void setPaymethodFee(List<PaymethodFee> paymethodFee) {
        this.paymethodFee = paymethodFee;
    }

}
