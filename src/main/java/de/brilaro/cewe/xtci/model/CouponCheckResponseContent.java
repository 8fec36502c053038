/*
 * A wrapper that holds a single CouponsList, which is null until it is set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "coupon_check_response_content")
public class CouponCheckResponseContent implements java.io.Serializable {

    @Element(name = "coupons", order = 1)
    protected CouponsList coupons;


    public CouponsList getCoupons() {
        return coupons;
    }

    public void setCoupons(CouponsList coupons) {
        this.coupons = coupons;
    }

}
