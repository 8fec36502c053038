/*
 * A coupon condition with a single int attribute, art_id, that defaults to 0.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "coupon_condition")
public class CouponCondition implements java.io.Serializable {

    /**
     * A primitive int, so it cannot be null, and an unset value reads 0.
     */
    @Attribute(name = "art_id")
    protected int artId;


    public int getArtId() {
        return artId;
    }

    public void setArtId(int artId) {
        this.artId = artId;
    }

}
