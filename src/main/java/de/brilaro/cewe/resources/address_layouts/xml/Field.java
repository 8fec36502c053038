/*
 * XML-mapped form field whose attributes are all kept as raw strings, plus a root class holding
 * the definition list. overrideWith layers values: only the other field's non-null attributes
 * replace this one's. That lets a definition be refined first by a layout's own field and then by
 * a country's override. copy builds a fresh field through the same method, giving an independent
 * object with the same strings.
 */
package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of the address forms (field-definitions.xml, and referenced by name in the layouts'
 * rows): its label resource, checks (mandatory, lengths, pattern), a sample value, the values
 * resource of a choice field, its relative width and the flag it sets for the order server.
 */
@Root(name = "field")
public class Field {
    @Attribute
    String name;
    @Attribute
    String label_mps;
    /**
     * Stored as text; nothing in this class parses the mandatory flag or the length values.
     */
    @Attribute
    String mandatory;
    @Attribute
    String minLength;
    @Attribute
    String maxLength;
    @Attribute
    String minVisibleLength;
    @Attribute
    String pattern;
    @Attribute
    String sampleValue;
    @Attribute
    String values;
    @Attribute
    String width;
    @Attribute
    String xtciFlag;

    public String getName() {
        return name;
    }

    public String getLabel_mps() {
        return label_mps;
    }

    public String getMandatory() {
        return mandatory;
    }

    public String getMinLength() {
        return minLength;
    }

    public String getMaxLength() {
        return maxLength;
    }

    public String getMinVisibleLength() {
        return minVisibleLength;
    }

    public String getPattern() {
        return pattern;
    }

    public String getSampleValue() {
        return sampleValue;
    }

    public String getValues() {
        return values;
    }

    /**
     * The share of the row the field takes (1 if not given).
     */
    public float getWidthAsFloat() {
        // A blank or missing width counts as 1 and "0.5" gives 0.5; non-numeric text throws
        // NumberFormatException.
        return width == null || width.trim().isEmpty() ? 1f : Float.parseFloat(width.trim());
    }

    /**
     * A copy of this field.
     */
    Field copy() {
        // Starting from an empty field and overriding it with this one copies every non-null
        // attribute, while null attributes stay null.
        Field f = new Field();
        f.overrideWith(this);
        return f;
    }

    /**
     * Takes every value the other field sets.
     */
    void overrideWith(Field other) {
        // A null in other never clears a value, so an override can replace an attribute but not
        // remove it; for example, a pattern from the definition survives a layout field that sets
        // only width.
        if (other.name != null) name = other.name;
        if (other.label_mps != null) label_mps = other.label_mps;
        if (other.mandatory != null) mandatory = other.mandatory;
        if (other.minLength != null) minLength = other.minLength;
        if (other.maxLength != null) maxLength = other.maxLength;
        if (other.minVisibleLength != null) minVisibleLength = other.minVisibleLength;
        if (other.pattern != null) pattern = other.pattern;
        if (other.sampleValue != null) sampleValue = other.sampleValue;
        if (other.values != null) values = other.values;
        if (other.width != null) width = other.width;
        if (other.xtciFlag != null) xtciFlag = other.xtciFlag;
    }

    /**
     * Takes the values the country sets for this field (if it has an entry for it).
     */
    public void overrideWith(Country country) {
        if (country == null) {
            return;
        }
        // The entry is looked up by this field's name, so the name must already be set; a null
        // name matches nothing.
        Field f = country.getField(name);
        if (f != null) {
            overrideWith(f);
        }
    }

    /**
     * The field definitions (root element "fields").
     */
    @Root(name = "fields")
    public static class Fields {
        @ElementList(entry = "field")
        List<Field> fields;

        public List<Field> getFields() {
            // A missing list gives a new empty list on each call, so adding to it does not change
            // the object.
            return fields == null ? new ArrayList<Field>() : fields;
        }

        /**
         * The definition of the field, or null.
         */
        public Field getField(String name) {
            // If a name appears twice, the first match wins.
            for (Field f : getFields()) {
                if (f.name != null && f.name.equals(name)) {
                    return f;
                }
            }
            return null;
        }
    }
}
