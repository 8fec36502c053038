/*
 * Maps an XML "error" element onto a plain bean through the reflection annotations. The code and
 * text fields become attributes. Each street, zip and city child element is collected into its own
 * list of inner string elements. The trusted_enabled attribute is flagged with boolNumber and is
 * held in a nullable Boolean.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

@Root(name = "error")
public class AddressError {
    @Attribute
    private int code;
    @Attribute
    private String text;
    @ElementList(entry = "street")
    private List<InnerElementString> streets;
    @ElementList(entry = "zip")
    private List<InnerElementString> zips;
    @ElementList(entry = "city")
    private List<InnerElementString> cities;
    @Attribute(name = "trusted_enabled", boolNumber = true)
    private Boolean trustedEnabled;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<InnerElementString> getStreets() {
        return streets;
    }

    public void setStreets(List<InnerElementString> streets) {
        this.streets = streets;
    }

    public List<InnerElementString> getZips() {
        return zips;
    }

    public void setZips(List<InnerElementString> zips) {
        this.zips = zips;
    }

    public List<InnerElementString> getCities() {
        return cities;
    }

    public void setCities(List<InnerElementString> cities) {
        this.cities = cities;
    }

    /**
     * Returns the wrapper itself, so a caller that unboxes it gets a NullPointerException when the
     * value was never set.
     */
    public Boolean isTrustedEnabled() {
        return trustedEnabled;
    }

    public void setTrustedEnabled(Boolean trustedEnabled) {
        this.trustedEnabled = trustedEnabled;
    }

}
