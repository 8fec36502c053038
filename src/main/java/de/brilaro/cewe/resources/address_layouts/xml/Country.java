/*
 * XML-mapped country entry with an id attribute and a list of field overrides, plus a root class
 * for the whole list. Both lookups are linear scans. Countries finds a country by code, ignoring
 * case. A Country finds its own override of a field by exact name, which
 * Field.overrideWith(Country) relies on.
 */
package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

/**
 * A country of registration-countries.xml with the field definitions it overrides (e.g. the zip
 * pattern).
 */
@Root(name = "country")
public class Country {
    @Attribute
    String id;
    @ElementList(entry = "field")
    List<Field> fields;

    /**
     * The country's override of the field, or null.
     */
    Field getField(String name) {
        // A country without field entries has a null list and answers null.
        if (fields != null) {
            for (Field f : fields) {
                // The match is case-sensitive, and a null argument finds nothing because
                // equals(null) is false.
                if (f.name != null && f.name.equals(name)) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * The countries (root element "countries").
     */
    @Root(name = "countries")
    public static class Countries {
        @ElementList(entry = "country")
        List<Country> countries;

        /**
         * The country with the ISO code (any case), or null.
         */
        public Country getCountry(String code) {
            // A null code returns null without scanning.
            if (countries != null && code != null) {
                for (Country c : countries) {
                    // Calling equalsIgnoreCase on the code tolerates a country whose id is null;
                    // "de" matches id "DE".
                    if (code.equalsIgnoreCase(c.id)) {
                        return c;
                    }
                }
            }
            return null;
        }
    }
}
