/*
 * Maps one shipment_method element. It holds the method's id and name, the settings of an extra
 * input field the method may ask for, a registration URL, and a list of exclusion rules. The
 * additional field settings and the exclusions are only stored here; this class applies none of
 * them. ShipmentMethods holds a list of these.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "shipment_method")
public class ShipmentMethod implements java.io.Serializable {

    @Attribute(name = "id")
    protected String id;

    @Attribute(name = "name")
    protected String name;

    @Attribute(name = "additional_field_key")
    protected String additionalFieldKey;

    @Attribute(name = "additional_field_key_name")
    protected String additionalFieldKeyName;

    /**
     * Stored as plain text; this class checks no input against it.
     */
    @Attribute(name = "additional_field_pattern")
    protected String additionalFieldPattern;

    /**
     * An int attribute rather than a boolean. A new instance reads 0, and any number from the XML
     * is kept as it is.
     */
    @Attribute(name = "additional_field_required")
    protected int additionalFieldRequired;

    @Attribute(name = "registration_url")
    protected String registrationUrl;

    /**
     * Each excluded child becomes a ShipmentMethodExcluded pair of a name and an int value. The
     * order value 8 fixes this list's position among the serialized members. The list is null on a
     * new instance.
     */
    @ElementList(entry = "excluded", order = 8)
    protected List<ShipmentMethodExcluded> excludeds;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAdditionalFieldKey() {
        return additionalFieldKey;
    }

    public void setAdditionalFieldKey(String additionalFieldKey) {
        this.additionalFieldKey = additionalFieldKey;
    }

    public String getAdditionalFieldKeyName() {
        return additionalFieldKeyName;
    }

    public void setAdditionalFieldKeyName(String additionalFieldKeyName) {
        this.additionalFieldKeyName = additionalFieldKeyName;
    }

    public String getAdditionalFieldPattern() {
        return additionalFieldPattern;
    }

    public void setAdditionalFieldPattern(String additionalFieldPattern) {
        this.additionalFieldPattern = additionalFieldPattern;
    }

    public int getAdditionalFieldRequired() {
        return additionalFieldRequired;
    }

    public void setAdditionalFieldRequired(int additionalFieldRequired) {
        this.additionalFieldRequired = additionalFieldRequired;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    public List<ShipmentMethodExcluded> getExcludeds() {
        return excludeds;
    }

    public void setExcludeds(List<ShipmentMethodExcluded> excludeds) {
        this.excludeds = excludeds;
    }

}
