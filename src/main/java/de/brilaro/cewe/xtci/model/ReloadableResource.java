/*
 * Describes one reloadable_resource entry with three values. The resource type is an attribute.
 * The URL to fetch it from and the time it last changed are child elements, each wrapped in an
 * inner element type.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "reloadable_resource")
public class ReloadableResource implements java.io.Serializable {

    @Attribute(name = "resource_type")
    protected String resourceType;

    /**
     * The order values 2 and 3 place the URL before the change time when serialized.
     */
    @Element(name = "resource_url", order = 2)
    protected InnerElementString resourceURL;

    @Element(name = "last_change", order = 3)
    protected InnerElementDate lastChange;


    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public InnerElementString getResourceURL() {
        return resourceURL;
    }

    public void setResourceURL(InnerElementString resourceURL) {
        this.resourceURL = resourceURL;
    }

    public InnerElementDate getLastChange() {
        return lastChange;
    }

    public void setLastChange(InnerElementDate lastChange) {
        this.lastChange = lastChange;
    }

}
