/*
 * Maps a shipping_time element with three integer attributes: a delivery type, an express value
 * and a number of days.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "shipping_time")
public class ShippingTime implements java.io.Serializable {

    @Attribute(name = "delivery_type")
    protected int deliveryType;

    /**
     * Kept as an int rather than a boolean, so whatever number the XML holds is stored as is. A
     * new instance reads 0 for all three values.
     */
    @Attribute(name = "express")
    protected int express;

    @Attribute(name = "days")
    protected int days;


    public int getDeliveryType() {
        return deliveryType;
    }

    public void setDeliveryType(int deliveryType) {
        this.deliveryType = deliveryType;
    }

    public int getExpress() {
        return express;
    }

    public void setExpress(int express) {
        this.express = express;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

}
