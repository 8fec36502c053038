/*
 * Maps a "coupon" XML element: campaign number, type string, price, shareable flag, description,
 * optional minimum price, minimum quantity and free quantity, and a list of condition children.
 * getCouponType turns the raw type string into the CouponType enum and throws on anything it does
 * not recognise. isShareable turns a missing shareable value into false, while getShareable keeps
 * the null. clone returns a coupon whose condition list is a new list holding the same condition
 * objects. equals and hashCode compare every mapped field.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.cewe.xtci.enums.CouponType;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Root(name = "coupon")
public class Coupon implements Serializable, Cloneable {

    /**
     * These are string forms of the type attribute; getCouponType does not use them and compares
     * against the CouponType ids instead.
     */
    public static final String TYPE_QUANTITY = "quantity";
    public static final String TYPE_PERCENTAGE = "percent";
    public static final String TYPE_VALUE = "value";

    @Attribute(name = "campaign_no")
    private int campaignNo;
    @Attribute
    private String type;
    @Attribute
    private int price;
    @ElementList(entry = "condition")
    private List<CouponCondition> conditions;
    @Attribute(boolNumber = true)
    private Boolean shareable;
    @Attribute
    private String description;

    @Attribute(name = "free_quantity")
    private Integer freeQuantity;
    @Attribute(name = "minimum_price")
    private Integer minimumPrice;
    @Attribute(name = "minimum_quantity")
    private Integer minimumQuantity;

    public Coupon()
    {
    }

    public int getCampaignNo()
    {
        return campaignNo;
    }

    public void setCampaignNo(final int campaignNo)
    {
        this.campaignNo = campaignNo;
    }

    public String getType()
    {
        return type;
    }

    public void setType(final String type)
    {
        this.type = type;
    }

    public int getPrice()
    {
        return price;
    }

    public void setPrice(final int price)
    {
        this.price = price;
    }

    public List<CouponCondition> getConditions()
    {
        return conditions;
    }

    public void setConditions(final List<CouponCondition> conditions)
    {
        this.conditions = conditions;
    }

    public CouponType getCouponType(){
        // The enum ids are checked in the order PERCENTAGE, QUANTITY, VALUE, PERCENT, and the
        // first id that equals the type wins.
        if (CouponType.PERCENTAGE.getId().equals(type)) {
            return CouponType.PERCENTAGE;
        }else if (CouponType.QUANTITY.getId().equals(type)) {
            return CouponType.QUANTITY;
        }else if (CouponType.VALUE.getId().equals(type)) {
            return CouponType.VALUE;
        }else if (CouponType.PERCENT.getId().equals(type)) {
            return CouponType.PERCENT;
        }else {
            // Any type that matches no id, including a null type, ends here with an unchecked
            // exception. Code that reads coupons with unexpected types must be ready to handle it.
            throw  new RuntimeException("unkown " + type);
        }
    }

    public Integer getMinimumPrice()
    {
        return minimumPrice;
    }

    public void setMinimumPrice(final Integer minimumPrice)
    {
        this.minimumPrice = minimumPrice;
    }

    public boolean isShareable()
    {
        // A missing shareable attribute counts as not shareable.
        return shareable == null ? false : shareable;
    }

    public Boolean getShareable()
    {
        return shareable;
    }

    public void setShareable(final Boolean shareable)
    {
        this.shareable = shareable;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(final String description)
    {
        this.description = description;
    }

    public Integer getFreeQuantity()
    {
        return freeQuantity;
    }

    public void setFreeQuantity(final Integer freeQuantity)
    {
        this.freeQuantity = freeQuantity;
    }

    public Integer getMinimumQuantity() {
        return minimumQuantity;
    }

    public void setMinimumQuantity(final Integer minimumQuantity) {
        this.minimumQuantity = minimumQuantity;
    }

    @Override
    public Coupon clone()
    {
        // The copy starts from the no-arg constructor instead of super.clone, so each field has to
        // be copied by hand. A field added to the class but left out here is silently lost in
        // every clone.
        final Coupon c = new Coupon();

        c.campaignNo = this.campaignNo;
        c.type = this.type;
        c.price = this.price;
        c.description = this.description;
        c.freeQuantity = this.freeQuantity;
        c.minimumPrice = this.minimumPrice;
        c.minimumQuantity = this.minimumQuantity;
        c.shareable = this.shareable;

        // The list is copied shallowly: adding to or removing from the clone's list leaves the
        // original's list alone, but both share the same CouponCondition objects. A null list
        // stays null.
        if(conditions != null)
        {
            c.conditions = new ArrayList<>(conditions);
        }

        return c;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + campaignNo;
        // The list hash depends on the hash codes of the CouponCondition elements, so two coupons
        // hash alike only if their conditions do, in the same order.
        result = prime * result + ((conditions == null) ? 0 : conditions.hashCode());
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((freeQuantity == null) ? 0 : freeQuantity.hashCode());
        result = prime * result + ((minimumPrice == null) ? 0 : minimumPrice.hashCode());
        result = prime * result + ((minimumQuantity == null) ? 0 : minimumQuantity.hashCode());
        result = prime * result + price;
        result = prime * result + ((shareable == null) ? 0 : shareable.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        final Coupon other = (Coupon)obj;
        // Every field from hashCode is compared here as well; keep both methods in step when
        // fields change, or equal coupons may land in different hash buckets.
        if(campaignNo != other.campaignNo)
            return false;
        if(conditions == null)
        {
            if(other.conditions != null)
                return false;
        }
        else if(!conditions.equals(other.conditions))
            return false;
        if(description == null)
        {
            if(other.description != null)
                return false;
        }
        else if(!description.equals(other.description))
            return false;
        if(freeQuantity == null)
        {
            if(other.freeQuantity != null)
                return false;
        }
        else if(!freeQuantity.equals(other.freeQuantity))
            return false;
        if(minimumPrice == null)
        {
            if(other.minimumPrice != null)
                return false;
        }
        else if(!minimumPrice.equals(other.minimumPrice))
            return false;
        if (minimumQuantity == null) {
            if (other.minimumQuantity != null) {
                return false;
            }
        } else if(!minimumQuantity.equals(other.minimumQuantity)){
            return false;
        }
        if(price != other.price)
            return false;
        if(shareable == null)
        {
            if(other.shareable != null)
                return false;
        }
        else if(!shareable.equals(other.shareable))
            return false;
        if(type == null)
        {
            if(other.type != null)
                return false;
        }
        else if(!type.equals(other.type))
            return false;
        return true;
    }
}
