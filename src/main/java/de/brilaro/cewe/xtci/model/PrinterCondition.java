/*
 * Maps a printer_condition element as a pair of name and value attributes. It converts to and from
 * a JSONObject that uses the same two keys, so fromJSON can read back what toJSON writes. getArtId
 * reads the value as an article id.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.core.json.JSONObject;
import de.brilaro.xml.serializer.reflection.*;

@Root(name = "printer_condition")
public class PrinterCondition implements java.io.Serializable {

    @Attribute(name = "name")
    protected String name;

    @Attribute(name = "value")
    protected String value;

    public static PrinterCondition fromJSON(JSONObject json) {
        PrinterCondition ret = new PrinterCondition();
        ret.name = json.optString("name");
        ret.value = json.optString("value");
        return ret;
    }

    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        // These keys match those read by fromJSON, which keeps the round trip symmetric.
        ret.put("name", name);
        ret.put("value", value);
        return ret;
    }

    /**
     * An on-site printer condition names an article the printer can produce: its value is the
     * article id.
     *
     * @return the value as article id, or null when it is no number
     */
    public Integer getArtId() {
        if (value == null) {
            return null;
        }
        try {
            // Surrounding whitespace is removed first, so " 42 " gives 42.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            // Text such as "abc", or a number beyond the int range, gives null instead of an
            // exception.
            return null;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
