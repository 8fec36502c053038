/*
 * Carries a type, a loyalty id and a pin as three string attributes, stored exactly as given with
 * no checks.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "loyalty_partner_data")
public class LoyaltyPartnerData implements java.io.Serializable {

    @Attribute(name = "type")
    protected String type;

    @Attribute(name = "loyalty_id")
    protected String loyaltyId;

    /**
     * The pin is held as plain text, and getPin returns it unchanged.
     */
    @Attribute(name = "pin")
    protected String pin;


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLoyaltyId() {
        return loyaltyId;
    }

    public void setLoyaltyId(String loyaltyId) {
        this.loyaltyId = loyaltyId;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

}
