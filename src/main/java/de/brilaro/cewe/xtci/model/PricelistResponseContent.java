/*
 * Groups every section of a price list as its own child element, in the fixed order given by the
 * order values: articles, add-ons, transfers, pay method fees and shipment method fees. Fee
 * sections hold per-method entries whose Prices tiers are searched through Prices.getPrice. The
 * sections are independent of each other. All five are null on a new instance, so callers must
 * check each one before use.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "pricelist_response_content")
public class PricelistResponseContent implements java.io.Serializable {

    @Element(name = "articles", order = 1)
    protected Articles articles;

    @Element(name = "addons", order = 2)
    protected AddOns addOns;

    @Element(name = "transfers", order = 3)
    protected Transfers transfers;

    /**
     * Each PaymethodFee inside pairs a pay method id with its base Prices tiers.
     */
    @Element(name = "paymethod_fees", order = 4)
    protected PaymethodFees paymethodFees;

    /**
     * Each ShipmentMethodFee inside pairs a shipment method id with its base Prices tiers.
     */
    @Element(name = "shipment_method_fees", order = 5)
    protected ShipmentMethodFees shipmentMethodFees;


    public Articles getArticles() {
        return articles;
    }

    public void setArticles(Articles articles) {
        this.articles = articles;
    }

    public AddOns getAddOns() {
        return addOns;
    }

    public void setAddOns(AddOns addOns) {
        this.addOns = addOns;
    }

    public Transfers getTransfers() {
        return transfers;
    }

    public void setTransfers(Transfers transfers) {
        this.transfers = transfers;
    }

    public PaymethodFees getPaymethodFees() {
        return paymethodFees;
    }

    public void setPaymethodFees(PaymethodFees paymethodFees) {
        this.paymethodFees = paymethodFees;
    }

    public ShipmentMethodFees getShipmentMethodFees() {
        return shipmentMethodFees;
    }

    public void setShipmentMethodFees(ShipmentMethodFees shipmentMethodFees) {
        this.shipmentMethodFees = shipmentMethodFees;
    }

}
