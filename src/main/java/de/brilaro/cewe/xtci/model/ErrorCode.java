/*
 * Maps an "errorcode" XML element whose integer content is held in the value field inherited from
 * InnerElementInt, with an optional coupon_code attribute. The constructors set the value and, if
 * given, the coupon code directly.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "errorcode")
public class ErrorCode extends InnerElementInt {

    @Attribute(name = "coupon_code")
    String couponCode;


    public ErrorCode()
    {
    }

    public ErrorCode(final int value)
    {
        this.value = value;
    }

    public ErrorCode(final int value, final String couponCode)
    {
        this.value = value;
        this.couponCode = couponCode;
    }

    public String getCouponCode() {
        return couponCode;
    }
}
