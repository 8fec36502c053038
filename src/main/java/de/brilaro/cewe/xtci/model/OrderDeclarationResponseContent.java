/*
 * Holds the result of an order declaration as nine elements in a fixed order: family and order
 * ids, the bill sum, a form-based payment URL with success and failure URLs, a late payment flag,
 * and the previous order's id and time stamp. Each value sits in an InnerElement wrapper, so a
 * field is null until set, and the caller reads the value through the wrapper's getter after a
 * null check.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "order_declaration_response_content")
public class OrderDeclarationResponseContent implements java.io.Serializable {

    /**
     * The order values 1 to 9 fix the element sequence, so an added field needs its own order
     * number to keep a defined place in it.
     */
    @Element(name = "family_id", order = 1)
    protected InnerElementString familyId;

    @Element(name = "order_id", order = 2)
    protected InnerElementString orderId;

    /**
     * The bill sum is an InnerElementInt, so it holds a whole number; read it with
     * getBillSum().getValue() only after checking getBillSum() for null.
     */
    @Element(name = "bill_sum", order = 3)
    protected InnerElementInt billSum;

    @Element(name = "form_based_payment_url", order = 4)
    protected InnerElementString formBasedPaymentURL;

    @Element(name = "url_success", order = 5)
    protected InnerElementString urlSuccess;

    @Element(name = "url_failure", order = 6)
    protected InnerElementString urlFailure;

    /**
     * latePayment wraps a boolean, so a set wrapper gives true or false, while an unset field
     * stays null.
     */
    @Element(name = "late_payment", order = 7)
    protected InnerElementBoolean latePayment;

    @Element(name = "previous_order_id", order = 8)
    protected InnerElementString previousOrderId;

    /**
     * The time stamp stays a string in an InnerElementString rather than an InnerElementDate, so
     * it is not parsed with XTCIDates.PATTERN.
     */
    @Element(name = "previous_order_time_stamp", order = 9)
    protected InnerElementString previousOrderTimeStamp;


    public InnerElementString getFamilyId() {
        return familyId;
    }

    public void setFamilyId(InnerElementString familyId) {
        this.familyId = familyId;
    }

    public InnerElementString getOrderId() {
        return orderId;
    }

    public void setOrderId(InnerElementString orderId) {
        this.orderId = orderId;
    }

    public InnerElementInt getBillSum() {
        return billSum;
    }

    public void setBillSum(InnerElementInt billSum) {
        this.billSum = billSum;
    }

    public InnerElementString getFormBasedPaymentURL() {
        return formBasedPaymentURL;
    }

    public void setFormBasedPaymentURL(InnerElementString formBasedPaymentURL) {
        this.formBasedPaymentURL = formBasedPaymentURL;
    }

    public InnerElementString getUrlSuccess() {
        return urlSuccess;
    }

    public void setUrlSuccess(InnerElementString urlSuccess) {
        this.urlSuccess = urlSuccess;
    }

    public InnerElementString getUrlFailure() {
        return urlFailure;
    }

    public void setUrlFailure(InnerElementString urlFailure) {
        this.urlFailure = urlFailure;
    }

    public InnerElementBoolean getLatePayment() {
        return latePayment;
    }

    public void setLatePayment(InnerElementBoolean latePayment) {
        this.latePayment = latePayment;
    }

    public InnerElementString getPreviousOrderId() {
        return previousOrderId;
    }

    public void setPreviousOrderId(InnerElementString previousOrderId) {
        this.previousOrderId = previousOrderId;
    }

    public InnerElementString getPreviousOrderTimeStamp() {
        return previousOrderTimeStamp;
    }

    public void setPreviousOrderTimeStamp(InnerElementString previousOrderTimeStamp) {
        this.previousOrderTimeStamp = previousOrderTimeStamp;
    }

}
