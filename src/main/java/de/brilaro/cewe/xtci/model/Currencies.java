/*
 * Wraps a list of Currency entries written as currency elements; the field is null until
 * setCurrencies stores a list, and the getter then returns that same list.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "currencies")
public class Currencies implements java.io.Serializable {

    @ElementList(entry = "currency", order = 1)
    protected List<Currency> currencies;


    public List<Currency> getCurrencies() {
        return currencies;
    }

    public void setCurrencies(List<Currency> currencies) {
        this.currencies = currencies;
    }

}
