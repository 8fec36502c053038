package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "coupon_data")
public class CouponData implements java.io.Serializable {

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

}
