/*
 * Writes an Id through its own toJson form and reads it back by parsing the string form of the
 * stored JSON value; an absent or null key sets null.
 */
package de.brilaro.property.serializer.json.converter;

import java.util.Arrays;
import java.util.List;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

/**
 * Converts std.datasource.abstractions.dao.Id.class values.
 */
public class JCId implements JsonConverter {

    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.<Class<?>>asList(std.datasource.abstractions.dao.Id.class);
    }

    @Override
    public void toJson(Json j, Property property, JSONObject out) {
        out.put(property.getName(), ((std.datasource.abstractions.dao.Id) property.get()).toJson());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void toProperty(Json j, JSONObject from, Property property) {
        if (from.has(property.getName()) && !from.isNull(property.getName())) {
            // Calling toString lets parse take whatever JSON type toJson produced, since every
            // value becomes text first, and get() unwraps the result of parse.
            property.set(std.datasource.abstractions.dao.Id.parse(from.get(property.getName()).toString()).get());
        } else {
            property.set(null);
        }
    }
}
