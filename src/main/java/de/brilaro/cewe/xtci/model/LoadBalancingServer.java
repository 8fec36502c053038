/*
 * Describes one server by two string attributes, its url and its dtd_url; neither is checked or
 * parsed here, so both stay plain text.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "load_balancing_server")
public class LoadBalancingServer implements java.io.Serializable {

    @Attribute(name = "url")
    protected String url;

    @Attribute(name = "dtd_url")
    protected String dtdUrl;


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDtdUrl() {
        return dtdUrl;
    }

    public void setDtdUrl(String dtdUrl) {
        this.dtdUrl = dtdUrl;
    }

}
