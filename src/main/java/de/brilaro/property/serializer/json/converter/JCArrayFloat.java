/*
 * Converts an ArrayFloat property to a JSON number array and back, copying element by element.
 */
package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

import java.util.Arrays;
import java.util.List;

import std.ArrayFloat;

public class JCArrayFloat implements JsonConverter {

    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.asList(ArrayFloat.class);
    }

    @Override
    public void toJson(Json j, Property property, JSONObject out) {
        ArrayFloat af = (ArrayFloat) property.get();
        JSONArray array = new JSONArray();
        // Elements are written in index order from 0 to length minus one, so an empty ArrayFloat
        // gives an empty array.
        for (int i = 0; i < af.length(); i++) {
            array.put(af.get(i));
        }
        out.put(property.getName(), array);
    }

    @Override
    public void toProperty(Json j, JSONObject from, Property property) {
        if (from.has(property.getName())) {
            JSONArray jsonArray = from.getJSONArray(property.getName());
            float[] floats = new float[jsonArray.length()];
            for (int i = 0; i < floats.length; i++) {
                // Values are read as double and narrowed to float, so a JSON 0.1 comes back as the
                // nearest float, not exactly 0.1.
                floats[i] = (float) jsonArray.getDouble(i);
            }
            property.set(ArrayFloat.fromValues(floats));
        } else {
            // A missing key clears the property to null.
            property.set(null);
        }

    }
}
