/*
 * Serializer-mapped list of property elements; getProperties creates the list on demand so callers
 * can add to it, while getProperty only reads and returns null before any list exists.
 */
package de.brilaro.cewe.ppm.migration.mcf47;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of key/value properties of a legacy (MCF 4.7) project.
 */
@Root(name = "properties")
public class Properties {

    @ElementList(entry = "property")
    private List<Property> properties;

    public Properties() {
        // for the serializer
    }

    /**
     * @return the live list (changes are kept); never null
     */
    public List<Property> getProperties() {
        if (properties == null) {
            properties = new ArrayList<>();
        }
        return properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    /**
     * @return the first property with the key, or null
     */
    public Property getProperty(String key) {
        // No list is created here, so a lookup leaves the object as read. The key must not be
        // null; properties with a null key never match.
        if (properties == null) {
            return null;
        }
        for (Property p : properties) {
            if (key.equals(p.getKey())) {
                return p;
            }
        }
        return null;
    }
}
