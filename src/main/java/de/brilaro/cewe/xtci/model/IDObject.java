/*
 * Carries one int id as element text, as used for the article entries in LinkedArticles.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "i_d_object")
public class IDObject implements java.io.Serializable {

    @Text
    protected int id;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

}
