/*
 * The response type for a coupon check. Beyond what XTCIResponse supplies, it adds one content
 * element that holds the coupon list.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "couponcheck_response")
public class CouponCheckResponse extends XTCIResponse implements java.io.Serializable {

    /**
     * Order 2 places this element after any lower-numbered one. The field stays null until it is
     * set.
     */
    @Element(name = "content", order = 2)
    protected CouponCheckResponseContent content;


    public CouponCheckResponseContent getContent() {
        return content;
    }

    public void setContent(CouponCheckResponseContent content) {
        this.content = content;
    }

}
