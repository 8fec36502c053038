/*
 * Holds one coupon sum as two XML attributes, a string code and an int value, which are read and
 * written through plain getters and setters.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "coupon_sum")
public class CouponSum implements java.io.Serializable {

    @Attribute(name = "code")
    protected String code;

    @Attribute(name = "value")
    protected int value;


    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

}
