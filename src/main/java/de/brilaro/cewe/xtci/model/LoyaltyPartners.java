/*
 * Wraps the loyalty_partner entries in a list of LoyaltyPartner; the getter returns the stored
 * list itself, which is null until setLoyaltyPartners runs.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "loyalty_partners")
public class LoyaltyPartners implements java.io.Serializable {

    @ElementList(entry = "loyalty_partner", order = 1)
    protected List<LoyaltyPartner> loyaltyPartners;


    public List<LoyaltyPartner> getLoyaltyPartners() {
        return loyaltyPartners;
    }

    public void setLoyaltyPartners(List<LoyaltyPartner> loyaltyPartners) {
        this.loyaltyPartners = loyaltyPartners;
    }

}
