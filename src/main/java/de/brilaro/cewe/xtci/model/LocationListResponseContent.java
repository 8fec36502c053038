/*
 * Lists location entries as StoreLocation objects rather than the Location class, which holds only
 * an id; the list stays null until set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "location_list_response_content")
public class LocationListResponseContent implements java.io.Serializable {

    @ElementList(entry = "location", order = 1)
    protected List<StoreLocation> locations;


    public List<StoreLocation> getLocations() {
        return locations;
    }

    public void setLocations(List<StoreLocation> locations) {
        this.locations = locations;
    }

}
