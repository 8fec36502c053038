/*
 * Pairs a Coupon with its CouponCampaign in one immutable holder. Equality and hash code use only
 * the campaign code, so two holders with the same code count as the same coupon.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "coupon_data")
public class CouponData implements java.io.Serializable {

    /**
     * Both fields are final and fixed by the constructor. They have no serializer annotations.
     */
    private final Coupon coupon;
    private final CouponCampaign campaign;

    public CouponData(Coupon coupon, CouponCampaign campaign) {
        this.coupon = coupon;
        this.campaign = campaign;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public CouponCampaign getCampaign() {
        return campaign;
    }

    /**
     * Equal by the campaign's code: the cart keeps its coupons serialized, so each read gives new
     * objects, and its callers remove a coupon from a list read anew.
     */
    @Override
    public boolean equals(Object o) {
        // The Coupon itself is ignored. Two objects whose campaigns both have the code "A" are
        // equal even if their coupons differ, so List.remove drops the first entry with that code.
        return o instanceof CouponData && campaign != null && ((CouponData) o).campaign != null
                && java.util.Objects.equals(campaign.getCode(), ((CouponData) o).campaign.getCode());
    }

    @Override
    public int hashCode() {
        // Hashes only the code, to match equals. A null campaign hashes to 0.
        return campaign == null ? 0 : java.util.Objects.hashCode(campaign.getCode());
    }

}
