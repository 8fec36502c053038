/*
 * Lists linked articles as article entries, each an IDObject whose only content is an int id given
 * as element text.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "linked_articles")
public class LinkedArticles implements java.io.Serializable {

    @ElementList(entry = "article", order = 1)
    protected List<IDObject> linkedArticles;


    public List<IDObject> getLinkedArticles() {
        return linkedArticles;
    }

    public void setLinkedArticles(List<IDObject> linkedArticles) {
        this.linkedArticles = linkedArticles;
    }

}
