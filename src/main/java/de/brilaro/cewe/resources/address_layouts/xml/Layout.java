/*
 * XML-mapped address layout made of rows of field references. Its helpers flatten the rows,
 * resolve each field against the definitions and a country, and collect the fields' order flags.
 * redefineRows has to run before gatherXTCIFlags when flags come from the definitions, because
 * only then do the row fields carry the defined values.
 */
package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An address layout of a layouts file: rows of fields (by name, optionally with own values). A
 * layout with "layoutID" instead of rows stands for the layout of that id in the referenced
 * layouts file.
 */
@Root(name = "layout")
public class Layout {
    @Attribute
    String id;
    @Attribute
    String layoutID;
    @ElementList(entry = "row")
    List<Row> rows;

    public List<Row> getRows() {
        // Null rows give a fresh empty list, so the helpers do nothing for a layout without rows.
        return rows == null ? new ArrayList<Row>() : rows;
    }

    /**
     * All fields of all rows.
     */
    public List<Field> getFields() {
        // Fields come in row order, then by position within the row; the list is new but holds the
        // same Field objects.
        List<Field> ret = new ArrayList<>();
        for (Row r : getRows()) {
            ret.addAll(r.getFields());
        }
        return ret;
    }

    /**
     * Replaces the fields of the rows by their definitions (with the row's own values and the
     * country's overrides applied).
     */
    public void redefineRows(Field.Fields definitions, Country country) {
        for (Row r : getRows()) {
            List<Field> defined = new ArrayList<>();
            for (Field f : r.getFields()) {
                Field def = definitions.getField(f.name);
                // A field without a definition is copied as it stands; otherwise the definition's
                // copy is refined by the row's own values, so the shared definition object is
                // never changed.
                Field result = def == null ? f.copy() : def.copy();
                if (def != null) {
                    result.overrideWith(f);
                }
                // Applied last, so a country value beats both the definition and the row; a null
                // country leaves the result as it is.
                result.overrideWith(country);
                defined.add(result);
            }
            // Replaces the row's list instead of editing it, so lists fetched earlier through
            // getFields still hold the old fields.
            r.fields = defined;
        }
    }

    /**
     * The flags the layout's fields ask the order server for, each once.
     */
    public String[] gatherXTCIFlags() {
        // Drops duplicates while keeping first-seen order; flags "A", " A ", "B" give [A, B]
        // because each value is trimmed before adding.
        Set<String> flags = new LinkedHashSet<>();
        for (Field f : getFields()) {
            if (f.xtciFlag != null && !f.xtciFlag.trim().isEmpty()) {
                flags.add(f.xtciFlag.trim());
            }
        }
        return flags.toArray(new String[0]);
    }

    /**
     * A row of the form.
     */
    @Root(name = "row")
    public static class Row {
        @ElementList(entry = "field")
        List<Field> fields;

        public List<Field> getFields() {
            // A missing list gives a fresh empty list, so a row without fields adds nothing.
            return fields == null ? new ArrayList<Field>() : fields;
        }
    }
}
