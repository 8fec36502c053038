/*
 * Maps a sitemap category with a head id attribute and child categories of this same type, so
 * nested cat elements build a tree.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "sitemap_response_cat")
public class SitemapResponseCat implements java.io.Serializable {

    @Attribute(name = "head_id")
    protected String headId;

    /**
     * The depth of the tree follows the input. A new instance holds null here rather than an empty
     * list.
     */
    @ElementList(entry = "cat", order = 2)
    protected List<SitemapResponseCat> cats;


    public String getHeadId() {
        return headId;
    }

    public void setHeadId(String headId) {
        this.headId = headId;
    }

    public List<SitemapResponseCat> getCats() {
        return cats;
    }

    public void setCats(List<SitemapResponseCat> cats) {
        this.cats = cats;
    }

}
