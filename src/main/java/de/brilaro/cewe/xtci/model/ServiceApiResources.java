/*
 * Wraps a service_api_resources element as a list of ServiceApiResource entries, one per
 * service_api_resource child, kept in list order.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "service_api_resources")
public class ServiceApiResources implements java.io.Serializable {

    /**
     * Null on a new instance, and the getter returns this same list rather than a copy.
     */
    @ElementList(entry = "service_api_resource", order = 1)
    protected List<ServiceApiResource> serviceApiResources;


    public List<ServiceApiResource> getServiceApiResources() {
        return serviceApiResources;
    }

    public void setServiceApiResources(List<ServiceApiResource> serviceApiResources) {
        this.serviceApiResources = serviceApiResources;
    }

}
