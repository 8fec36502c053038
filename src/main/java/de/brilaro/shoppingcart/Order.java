/*
 * Immutable cart position holding an id, a content id and a copy count, with an XML round trip.
 * export appends an order element that carries the three values as attributes, and create reads
 * such an element back. Equality covers all three fields and hashCode mixes them, so orders can
 * serve as map keys.
 */
package de.brilaro.shoppingcart;

import java.io.Serializable;

import de.brilaro.core.xml.dom.FormatException;
import de.brilaro.core.xml.dom.XMLElement;

/**
 * A cart position: a number of copies of a content (e.g. a project).
 */
public final class Order implements CartEntity, Serializable {

    private static final long serialVersionUID = 1L;

    private final long mId;
    private final String mContentId;
    private final int mCount;

    public Order(long id, String contentId, int count) {
        mId = id;
        mContentId = contentId;
        mCount = count;
    }

    /**
     * Reads an order written by {@link #export(XMLElement)}.
     */
    public static Order create(XMLElement e) throws FormatException {
        String contentId = e.getAttribute("contentId");
        // contentId is the only attribute checked here. Reading id and count is left to the
        // element's typed getters.
        if (contentId == null) {
            throw new FormatException("order without contentId");
        }
        return new Order(e.getAttributeAsLong("id"), contentId, e.getAttributeAsInt("count"));
    }

    /**
     * Appends this order as an element "order" to the parent.
     */
    public void export(XMLElement parent) {
        XMLElement e = parent.createChildElement("order");
        e.setAttribute("id", mId);
        e.setAttribute("contentId", mContentId);
        e.setAttribute("count", mCount);
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String getContentId() {
        return mContentId;
    }

    public int getCount() {
        return mCount;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Order)) {
            return false;
        }
        Order other = (Order) o;
        return other.mId == mId && other.mCount == mCount && other.mContentId.equals(mContentId);
    }

    @Override
    public int hashCode() {
        // The first term folds the long id into an int the same way Long.hashCode does. The
        // multipliers 31 and 7 spread the other two fields.
        return (int) (mId ^ (mId >>> 32)) * 31 + mContentId.hashCode() * 7 + mCount;
    }

    @Override
    public String toString() {
        return "Order[" + mId + ": " + mCount + " x " + mContentId + "]";
    }
}
