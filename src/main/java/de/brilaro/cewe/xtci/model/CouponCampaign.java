/*
 * A coupon campaign given by its campaign number and a code. It can be built empty and filled
 * through setters, or built complete with the two-argument constructor.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "coupon_campaign")
public class CouponCampaign implements java.io.Serializable {

    @Attribute(name = "campaign_no")
    protected int campaignNo;

    @Attribute(name = "code")
    protected String code;

    /**
     * Leaves campaignNo at 0 and code null.
     */
    public CouponCampaign() {
    }

    /**
     * The code is stored as given. CouponData uses it as the key for equality.
     */
    public CouponCampaign(int campaignNo, String code) {
        this.campaignNo = campaignNo;
        this.code = code;
    }

    public int getCampaignNo() {
        return campaignNo;
    }

    public void setCampaignNo(int campaignNo) {
        this.campaignNo = campaignNo;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

}
