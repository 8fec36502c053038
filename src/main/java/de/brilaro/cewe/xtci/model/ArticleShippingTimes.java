/*
 * Wraps a list of ShippingTime entries under the entry name "shipping_time". The stored list is
 * handed out as it is.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "article_shipping_times")
public class ArticleShippingTimes implements java.io.Serializable {

    /**
     * Stays null until it is set, and no empty list is made by default.
     */
    @ElementList(entry = "shipping_time", order = 1)
    protected List<ShippingTime> shippingTimes;


    public List<ShippingTime> getShippingTimes() {
        return shippingTimes;
    }

    public void setShippingTimes(List<ShippingTime> shippingTimes) {
        this.shippingTimes = shippingTimes;
    }

}
