/*
 * Gives one shipping time range for an order calculation as an int express attribute plus a
 * minimum and a maximum time.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "order_calculation_shipping_time")
public class OrderCalculationShippingTime implements java.io.Serializable {

    @Attribute(name = "express")
    protected int express;

    /**
     * The minimum and maximum times are kept as strings and are not parsed, so any comparison
     * depends on the caller interpreting them.
     */
    @Attribute(name = "min_time")
    protected String minTime;

    @Attribute(name = "max_time")
    protected String maxTime;


    public int getExpress() {
        return express;
    }

    public void setExpress(int express) {
        this.express = express;
    }

    public String getMinTime() {
        return minTime;
    }

    public void setMinTime(String minTime) {
        this.minTime = minTime;
    }

    public String getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(String maxTime) {
        this.maxTime = maxTime;
    }

}
