/*
 * Stores float values as JSON doubles and narrows them back to float when reading, setting null
 * for missing or null keys.
 */
package de.brilaro.property.serializer.json.converter;

import java.util.Arrays;
import java.util.List;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

/**
 * Converts Float.class, float.class values.
 */
public class JCFloat implements JsonConverter {

    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.<Class<?>>asList(Float.class, float.class);
    }

    @Override
    public void toJson(Json j, Property property, JSONObject out) {
        // Widening is exact: 0.1f is stored as 0.10000000149011612, which the float cast in
        // toProperty turns back into exactly 0.1f.
        out.put(property.getName(), ((Number) property.get()).doubleValue());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void toProperty(Json j, JSONObject from, Property property) {
        if (from.has(property.getName()) && !from.isNull(property.getName())) {
            property.set((float) from.getDouble(property.getName()));
        } else {
            property.set(null);
        }
    }
}
