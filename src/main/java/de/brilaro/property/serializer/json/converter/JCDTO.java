/*
 * Writes a DTO as a nested JSON object holding only its data source id. Reading builds a DTO from
 * that id, and a missing or null entry sets null.
 */
package de.brilaro.property.serializer.json.converter;

import java.util.Arrays;
import java.util.List;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

/**
 * Converts std.datasource.DTO.class values.
 */
public class JCDTO implements JsonConverter {

    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.<Class<?>>asList(std.datasource.DTO.class);
    }

    @Override
    public void toJson(Json j, Property property, JSONObject out) {
        out.put(property.getName(), new JSONObject().put("dataSourceId", ((std.datasource.DTO) property.get()).getDataSourceId()));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void toProperty(Json j, JSONObject from, Property property) {
        if (from.has(property.getName()) && !from.isNull(property.getName())) {
            // Only the id makes the round trip; the property receives whatever define(id).create()
            // produces for that id.
            property.set(std.datasource.DTO.define(from.getJSONObject(property.getName()).getString("dataSourceId")).create());
        } else {
            property.set(null);
        }
    }
}
