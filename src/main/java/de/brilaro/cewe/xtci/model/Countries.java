/*
 * Wraps a list of Country entries under the entry name "country". The list is null until it is
 * set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "countries")
public class Countries implements java.io.Serializable {

    /**
     * The getter hands out this same list object.
     */
    @ElementList(entry = "country", order = 1)
    protected List<Country> countries;


    public List<Country> getCountries() {
        return countries;
    }

    public void setCountries(List<Country> countries) {
        this.countries = countries;
    }

}
