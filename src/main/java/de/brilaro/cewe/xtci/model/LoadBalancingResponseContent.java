/*
 * Holds the server entries of a load balancing response as LoadBalancingServer objects, each with
 * a url and a dtd url; the list is null until set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "load_balancing_response_content")
public class LoadBalancingResponseContent implements java.io.Serializable {

    @ElementList(entry = "server", order = 1)
    protected List<LoadBalancingServer> servers;


    public List<LoadBalancingServer> getServers() {
        return servers;
    }

    public void setServers(List<LoadBalancingServer> servers) {
        this.servers = servers;
    }

}
