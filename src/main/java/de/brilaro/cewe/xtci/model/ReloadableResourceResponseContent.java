/*
 * Lists the reloadable resources of a response, one ReloadableResource per reloadable_resource
 * child, in list order.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "reloadable_resource_response_content")
public class ReloadableResourceResponseContent implements java.io.Serializable {

    /**
     * Null on a new instance, and both read and replaced by reference.
     */
    @ElementList(entry = "reloadable_resource", order = 1)
    protected List<ReloadableResource> reloadableResources;


    public List<ReloadableResource> getReloadableResources() {
        return reloadableResources;
    }

    public void setReloadableResources(List<ReloadableResource> reloadableResources) {
        this.reloadableResources = reloadableResources;
    }

}
