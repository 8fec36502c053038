package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "order_sources")
public class OrderSources implements java.io.Serializable {

    @ElementList(entry = "order_source", order = 1)
    protected List<OrderSource> orderSources;


    public List<OrderSource> getOrderSources() {
        return orderSources;
    }

    public void setOrderSources(List<OrderSource> orderSources) {
        this.orderSources = orderSources;
    }

}
