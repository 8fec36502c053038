/*
 * Wraps a list of Coupon entries, each written as a coupon element; the list stays null until it
 * is set, so callers check it before iterating.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "coupons_list")
public class CouponsList implements java.io.Serializable {

    @ElementList(entry = "coupon", order = 1)
    protected List<Coupon> coupons;


    public List<Coupon> getCoupons() {
        return coupons;
    }

    public void setCoupons(List<Coupon> coupons) {
        this.coupons = coupons;
    }

}
