/*
 * Converts a float[] property to a JSON number array and back.
 */
package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

import java.util.Arrays;
import java.util.List;

public class JCFloatArray implements JsonConverter {

    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.asList(float[].class);
    }

    @Override
    public void toJson(Json j, Property property, JSONObject out) {

        // The float array is passed whole to the JSONArray constructor and stored under the
        // property's name.
        out.put(property.getName(), new JSONArray((float[]) property.get()));
    }

    @Override
    public void toProperty(Json j, JSONObject from, Property property) {
        if (from.has(property.getName())) {
            JSONArray jsonArray = from.getJSONArray(property.getName());
            float[] floats = new float[jsonArray.length()];
            for (int i = 0; i < floats.length; i++) {
                // Each number is read as double and narrowed to float; values beyond float range
                // become infinity.
                floats[i] = (float) jsonArray.getDouble(i);
            }
            property.set(floats);
        } else {
            // A missing key sets the property to null.
            property.set(null);
        }
    }
}
