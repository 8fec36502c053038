/*
 * Marshals an annotated Order graph to XML text with XMLMarshaller, parses it to a DOM with
 * XMLHelper.load and unmarshals the root element with XMLUnmarshaller, expecting an equal object.
 * The nested Item and Order classes map their fields through annotations. These cover attributes,
 * which can be renamed or written as numbers for booleans, element text, a single child element, a
 * list of child elements and lists of text entries. An enum and a Date attribute are included as
 * well.
 */
package de.brilaro.xml.serializer.reflection;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;

import org.junit.Test;
import org.w3c.dom.Document;

public class XMLMarshallerTest {

    enum Kind { BOOK, CARD }

    @Root(name = "item")
    public static class Item {
        @Attribute
        String name;
        @Attribute(name = "qty")
        int quantity;
        @Text
        String note;

        Item() {
        }

        Item(String name, int quantity, String note) {
            this.name = name;
            this.quantity = quantity;
            this.note = note;
        }

        @Override
        public boolean equals(Object o) {
            // All three fields are compared, so a round trip that loses any of them fails.
            return o instanceof Item && Objects.equals(name, ((Item) o).name) && quantity == ((Item) o).quantity
                    && Objects.equals(note, ((Item) o).note);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, quantity, note);
        }
    }

    @Root(name = "order")
    public static class Order {
        @Attribute
        Kind kind;
        /**
         * With boolNumber the boolean is written as a number; the test expects "1" for true.
         */
        @Attribute(boolNumber = true)
        boolean express;
        @Element(name = "main")
        Item main;
        @ElementList(entry = "item")
        List<Item> items;
        @TextList(entry = "tag")
        List<String> tags;
        /**
         * equals compares this array with Arrays.equals, because arrays themselves have no value
         * equality.
         */
        @TextList(entry = "size")
        int[] sizes;
        @Attribute
        Date placed;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Order)) {
                return false;
            }
            Order x = (Order) o;
            return kind == x.kind && express == x.express && Objects.equals(main, x.main)
                    && Objects.equals(items, x.items) && Objects.equals(tags, x.tags)
                    && Arrays.equals(sizes, x.sizes) && Objects.equals(placed, x.placed);
        }

        @Override
        public int hashCode() {
            return Objects.hash(kind, express, main, items, tags);
        }
    }

    @Test
    public void writesAndReadsBackEqual() throws Exception {
        Order order = new Order();
        order.kind = Kind.CARD;
        order.express = true;
        // The note holds an ampersand and angle brackets, which must be escaped in the text and
        // come back unchanged.
        order.main = new Item("cover", 1, "glossy & <thick>");
        order.items = new ArrayList<>(Arrays.asList(new Item("page", 24, "a"), new Item("insert", 2, "b")));
        order.tags = new ArrayList<>(Arrays.asList("gift", "x-mas"));
        order.sizes = new int[] {10, 15};
        // GregorianCalendar months are zero-based. The built time has zero seconds and
        // milliseconds, and equals compares placed exactly, so the written attribute must keep at
        // least minute precision.
        order.placed = new GregorianCalendar(2024, 5, 1, 13, 45).getTime();

        String xml = XMLMarshaller.marshall(order);
        Document doc = XMLHelper.load(xml);
        assertEquals("order", doc.getDocumentElement().getNodeName());
        // The attribute is read straight from the DOM to check the numeric boolean form before
        // unmarshalling.
        assertEquals("1", doc.getDocumentElement().getAttribute("express"));

        Order back = new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), Order.class);
        assertEquals(order, back);
    }
}
