/*
 * Converts short properties: they are written as int values and read back with getInt, then cast
 * to short. Absent or JSON-null values set null.
 */
package de.brilaro.property.serializer.json.converter;

import java.util.Arrays;
import java.util.List;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

/**
 * Converts Short.class, short.class values.
 */
public class JCShort implements JsonConverter {

    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.<Class<?>>asList(Short.class, short.class);
    }

    @Override
    public void toJson(Json j, Property property, JSONObject out) {
        // Writing intValue keeps the JSON number a plain integer.
        out.put(property.getName(), ((Number) property.get()).intValue());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void toProperty(Json j, JSONObject from, Property property) {
        if (from.has(property.getName()) && !from.isNull(property.getName())) {
            // The cast keeps only the low 16 bits, so a stored 40000 reads back as -25536.
            property.set((short) from.getInt(property.getName()));
        } else {
            property.set(null);
        }
    }
}
