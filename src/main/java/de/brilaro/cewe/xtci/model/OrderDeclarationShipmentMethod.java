/*
 * Describes the shipment method chosen in an order declaration: a numeric id plus optional text
 * attributes for a pickup point, a user and a mobile phone number. There are only plain getters
 * and setters, and nothing validates the values or links them to each other.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "order_declaration_shipment_method")
public class OrderDeclarationShipmentMethod implements java.io.Serializable {

    /**
     * Primitive, so it defaults to 0 until set; the String fields below stay null until set.
     */
    @Attribute(name = "id")
    protected int id;

    @Attribute(name = "pickup_point_id")
    protected String pickupPointId;

    @Attribute(name = "user_id")
    protected String userId;

    @Attribute(name = "mobile_phone")
    protected String mobilePhone;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPickupPointId() {
        return pickupPointId;
    }

    public void setPickupPointId(String pickupPointId) {
        this.pickupPointId = pickupPointId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

}
