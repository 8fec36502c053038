/*
 * Gathers the settings for a form-based payment as XML attributes: two brand strings, a template,
 * a paymethod id and a flag, each with a getter and setter.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "form_based_payment_info")
public class FormBasedPaymentInfo implements java.io.Serializable {

    /**
     * Brand names are plain strings and are not checked against any known set here.
     */
    @Attribute(name = "cc_brand")
    protected String ccBrand;

    @Attribute(name = "otf_brand")
    protected String otfBrand;

    /**
     * Kept as a String rather than a boolean, so callers compare its text; it stays null when
     * unset.
     */
    @Attribute(name = "force_server_side_url_calculation")
    protected String forceServerSideURLCalculation;

    @Attribute(name = "template")
    protected String template;

    /**
     * A primitive int, so a missing value reads as 0 and cannot be told apart from an explicit 0.
     */
    @Attribute(name = "paymethod_id")
    protected int paymethodId;


    public String getCcBrand() {
        return ccBrand;
    }

    public void setCcBrand(String ccBrand) {
        this.ccBrand = ccBrand;
    }

    public String getOtfBrand() {
        return otfBrand;
    }

    public void setOtfBrand(String otfBrand) {
        this.otfBrand = otfBrand;
    }

    public String getForceServerSideURLCalculation() {
        return forceServerSideURLCalculation;
    }

    public void setForceServerSideURLCalculation(String forceServerSideURLCalculation) {
        this.forceServerSideURLCalculation = forceServerSideURLCalculation;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public int getPaymethodId() {
        return paymethodId;
    }

    public void setPaymethodId(int paymethodId) {
        this.paymethodId = paymethodId;
    }

}
