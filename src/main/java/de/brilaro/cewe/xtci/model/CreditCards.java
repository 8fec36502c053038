/*
 * Wraps the credit_card entries in one list; the getter hands back the stored list itself, so
 * changes to it change this object.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "credit_cards")
public class CreditCards implements java.io.Serializable {

    @ElementList(entry = "credit_card", order = 1)
    protected List<CreditCard> creditCards;


    public List<CreditCard> getCreditCards() {
        return creditCards;
    }

    public void setCreditCards(List<CreditCard> creditCards) {
        this.creditCards = creditCards;
    }

}
