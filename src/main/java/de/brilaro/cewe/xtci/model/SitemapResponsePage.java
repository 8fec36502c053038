/*
 * Maps a sitemap page element that carries only a string id attribute, with plain accessors for
 * it.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "sitemap_response_page")
public class SitemapResponsePage implements java.io.Serializable {

    @Attribute(name = "id")
    protected String id;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
