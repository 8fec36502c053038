/*
 * Reads an orderinfo_response into a list of orders, each with customer, lab order id, timestamp,
 * status, tracking link and positions. The nested classes are plain holders with public fields
 * named after the attributes.
 */
package de.brilaro.cewe.xtci.model.order_info;

import de.brilaro.cewe.xtci.model.XTCIResponse;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The order server's answer to an order info request: the orders with their state and positions.
 * The names of the fields are those of the message.
 */
@Root(name = "orderinfo_response")
public class OrderInfoList extends XTCIResponse {

    @ElementList(entry = "order", order = 2)
    private List<Order> orders;

    public List<Order> getOrders() {
        // A missing list yields a fresh empty list that is not stored, so adding to it does not
        // change this response; a present list is handed out itself.
        return orders == null ? new ArrayList<Order>() : orders;
    }

    @Root(name = "order")
    public static class Order implements java.io.Serializable {
        @Attribute(name = "customer_id")
        public String customer_id;
        @Attribute(name = "lab_order_id")
        public String lab_order_id;
        /**
         * The timestamp stays the raw attribute string and, unlike the server timestamp, is not
         * parsed with XTCIDates.PATTERN.
         */
        @Attribute(name = "timestamp")
        public String timestamp;
        @Attribute(name = "status")
        public String status;
        @Attribute(name = "tracking_link")
        public String tracking_link;
        @ElementList(entry = "position")
        public List<Position> positions;
    }

    @Root(name = "position")
    public static class Position implements java.io.Serializable {
        @Attribute(name = "art_id")
        public int art_id;
        @Attribute(name = "title")
        public String title;
        @Attribute(name = "quantity")
        public int quantity;
    }
}
