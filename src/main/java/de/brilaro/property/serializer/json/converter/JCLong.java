/*
 * Writes a Long property's value under the property name without conversion and reads it back with
 * getLong. A missing key or a JSON null sets the property to null.
 */
package de.brilaro.property.serializer.json.converter;

import java.util.Arrays;
import java.util.List;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

/**
 * Converts Long.class, long.class values.
 */
public class JCLong implements JsonConverter {

    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.<Class<?>>asList(Long.class, long.class);
    }

    @Override
    public void toJson(Json j, Property property, JSONObject out) {
        out.put(property.getName(), property.get());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void toProperty(Json j, JSONObject from, Property property) {
        // has is checked before isNull, so an absent key takes the null branch and never reaches
        // getLong.
        if (from.has(property.getName()) && !from.isNull(property.getName())) {
            property.set(from.getLong(property.getName()));
        } else {
            property.set(null);
        }
    }
}
