/*
 * Body of the order family calculation response: one entry per calculated order, then four totals
 * and a risky cart flag. The order values 1 to 5 fix the sequence of the child elements, so the
 * orders list comes before the totals; riskyCart is an attribute and takes no order value. The
 * getters return the stored list and wrappers themselves, so changes made through them alter this
 * object.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "order_family_calculation_response_content")
public class OrderFamilyCalculationResponseContent implements java.io.Serializable {

    /**
     * Each list entry is written under the name order; the list stays null until set.
     */
    @ElementList(entry = "order", order = 1)
    protected List<OrderFamilyCalculationResponseOrder> orders;

    @Element(name = "total_bill_sum", order = 2)
    protected InnerElementInt totalBillSum;

    @Element(name = "total_coupon_sum", order = 3)
    protected InnerElementInt totalCouponSum;

    @Element(name = "total_products_quantity", order = 4)
    protected InnerElementInt totalProductsQuantity;

    @Element(name = "total_products_sum", order = 5)
    protected InnerElementInt totalProductsSum;

    /**
     * Primitive boolean, so it reads false until set.
     */
    @Attribute(name = "risky_cart")
    protected boolean riskyCart;


    public List<OrderFamilyCalculationResponseOrder> getOrders() {
        return orders;
    }

    public void setOrders(List<OrderFamilyCalculationResponseOrder> orders) {
        this.orders = orders;
    }

    public InnerElementInt getTotalBillSum() {
        return totalBillSum;
    }

    public void setTotalBillSum(InnerElementInt totalBillSum) {
        this.totalBillSum = totalBillSum;
    }

    public InnerElementInt getTotalCouponSum() {
        return totalCouponSum;
    }

    public void setTotalCouponSum(InnerElementInt totalCouponSum) {
        this.totalCouponSum = totalCouponSum;
    }

    public InnerElementInt getTotalProductsQuantity() {
        return totalProductsQuantity;
    }

    public void setTotalProductsQuantity(InnerElementInt totalProductsQuantity) {
        this.totalProductsQuantity = totalProductsQuantity;
    }

    public InnerElementInt getTotalProductsSum() {
        return totalProductsSum;
    }

    public void setTotalProductsSum(InnerElementInt totalProductsSum) {
        this.totalProductsSum = totalProductsSum;
    }

    public boolean isRiskyCart() {
        return riskyCart;
    }

    public void setRiskyCart(boolean riskyCart) {
        this.riskyCart = riskyCart;
    }

}
