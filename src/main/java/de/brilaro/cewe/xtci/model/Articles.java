/*
 * Wraps a list of Article entries under the entry name "article". The list is null until it is
 * set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "articles")
public class Articles implements java.io.Serializable {

    @ElementList(entry = "article", order = 1)
    protected List<Article> articles;


    public List<Article> getArticles() {
        return articles;
    }

    public void setArticles(List<Article> articles) {
        this.articles = articles;
    }

}
