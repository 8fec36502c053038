/*
 * Writes a double property's value unchanged under its name and reads it with getDouble; an absent
 * key or JSON null sets null.
 */
package de.brilaro.property.serializer.json.converter;

import java.util.Arrays;
import java.util.List;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

/**
 * Converts Double.class, double.class values.
 */
public class JCDouble implements JsonConverter {

    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.<Class<?>>asList(Double.class, double.class);
    }

    @Override
    public void toJson(Json j, Property property, JSONObject out) {
        out.put(property.getName(), property.get());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void toProperty(Json j, JSONObject from, Property property) {
        // Checking has first keeps getDouble from being called on an absent key, and isNull sends
        // explicit nulls to the same null assignment.
        if (from.has(property.getName()) && !from.isNull(property.getName())) {
            property.set(from.getDouble(property.getName()));
        } else {
            property.set(null);
        }
    }
}
