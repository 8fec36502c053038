/*
 * Pluggable codec for each type: getConvertibles lists the classes it handles, toJson writes a
 * property's value under its name, and toProperty reads that value back into the property.
 */
package de.brilaro.property.serializer.json;

import java.util.List;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;

/**
 * Converts property values of some types to and from JSON (under the property's name).
 */
public interface JsonConverter {

    /**
     * The value types this converter handles.
     */
    List<Class<?>> getConvertibles();

    void toJson(Json json, Property property, JSONObject out);

    /**
     * Sets the property from the JSON object (null if it has no value there).
     */
    void toProperty(Json json, JSONObject from, Property property);
}
