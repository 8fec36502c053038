/*
 * Wrapper for a list of pay methods, each entry written under pay_method. The list stays null
 * until set, and the getter returns the stored list itself.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "pay_methods")
public class PayMethods implements java.io.Serializable {

    @ElementList(entry = "pay_method", order = 1)
    protected List<PayMethod> paymethods;


    public List<PayMethod> getPaymethods() {
        return paymethods;
    }

    public void setPaymethods(List<PayMethod> paymethods) {
        this.paymethods = paymethods;
    }

}
