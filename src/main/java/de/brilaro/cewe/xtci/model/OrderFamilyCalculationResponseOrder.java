/*
 * One calculated order within an order family response: its group id, bill sum, coupon sums,
 * positions, taxes, and the fees and shipping times that apply to it. Ten child elements are
 * ranked 1 to 10 by their order values, in the same sequence as the fields. Every field is a
 * reference and stays null until set, so readers must check each one before use. The class only
 * stores and returns values; no sum here is computed from the positions.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "order_family_calculation_response_order")
public class OrderFamilyCalculationResponseOrder implements java.io.Serializable {

    @Element(name = "group_id", order = 1)
    protected InnerElementInt groupId;

    @Element(name = "bill_sum", order = 2)
    protected InnerElementInt billSum;

    /**
     * Entries are written under coupon_sum, so one order can list several coupon amounts.
     */
    @ElementList(entry = "coupon_sum", order = 3)
    protected List<CouponSum> couponSum;

    /**
     * Entries are written under orderposition and use the OrderPosition type, which also carries
     * parts and properties.
     */
    @ElementList(entry = "orderposition", order = 4)
    protected List<OrderPosition> orderpositions;

    /**
     * Sales tax and provincial sales tax are separate elements, and each is null when absent.
     */
    @Element(name = "sales_tax", order = 5)
    protected InnerElementInt salesTax;

    @Element(name = "provincial_sales_tax", order = 6)
    protected InnerElementInt provincialSalesTax;

    /**
     * Reuses the declaration types OrderDeclarationTransfer, OrderDeclarationShipmentFee and
     * OrderDeclarationPaymethodFee for the charges attached to this order.
     */
    @Element(name = "transfer", order = 7)
    protected OrderDeclarationTransfer transfer;

    @Element(name = "shipment_method_fee", order = 8)
    protected OrderDeclarationShipmentFee shipmentMethodFee;

    @Element(name = "paymethod_fee", order = 9)
    protected OrderDeclarationPaymethodFee paymethodFee;

    @Element(name = "shipping_times", order = 10)
    protected OrderCalculationShippingTimes shippingTimes;


    public InnerElementInt getGroupId() {
        return groupId;
    }

    public void setGroupId(InnerElementInt groupId) {
        this.groupId = groupId;
    }

    public InnerElementInt getBillSum() {
        return billSum;
    }

    public void setBillSum(InnerElementInt billSum) {
        this.billSum = billSum;
    }

    public List<CouponSum> getCouponSum() {
        return couponSum;
    }

    public void setCouponSum(List<CouponSum> couponSum) {
        this.couponSum = couponSum;
    }

    public List<OrderPosition> getOrderpositions() {
        return orderpositions;
    }

    public void setOrderpositions(List<OrderPosition> orderpositions) {
        this.orderpositions = orderpositions;
    }

    public InnerElementInt getSalesTax() {
        return salesTax;
    }

    public void setSalesTax(InnerElementInt salesTax) {
        this.salesTax = salesTax;
    }

    public InnerElementInt getProvincialSalesTax() {
        return provincialSalesTax;
    }

    public void setProvincialSalesTax(InnerElementInt provincialSalesTax) {
        this.provincialSalesTax = provincialSalesTax;
    }

    public OrderDeclarationTransfer getTransfer() {
        return transfer;
    }

    public void setTransfer(OrderDeclarationTransfer transfer) {
        this.transfer = transfer;
    }

    public OrderDeclarationShipmentFee getShipmentMethodFee() {
        return shipmentMethodFee;
    }

    public void setShipmentMethodFee(OrderDeclarationShipmentFee shipmentMethodFee) {
        this.shipmentMethodFee = shipmentMethodFee;
    }

    public OrderDeclarationPaymethodFee getPaymethodFee() {
        return paymethodFee;
    }

    public void setPaymethodFee(OrderDeclarationPaymethodFee paymethodFee) {
        this.paymethodFee = paymethodFee;
    }

    public OrderCalculationShippingTimes getShippingTimes() {
        return shippingTimes;
    }

    public void setShippingTimes(OrderCalculationShippingTimes shippingTimes) {
        this.shippingTimes = shippingTimes;
    }

}
