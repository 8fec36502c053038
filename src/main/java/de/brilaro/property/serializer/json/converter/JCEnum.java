/*
 * Handles one enum type given at construction. A constant is written as its name and read back by
 * scanning that type's constants for a matching name.
 */
package de.brilaro.property.serializer.json.converter;

import java.util.Collections;
import java.util.List;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

/**
 * Converts the values of one enum type by their names; an unknown name leaves the property unset (null).
 */
public class JCEnum implements JsonConverter {

    private final Class<?> mType;

    public JCEnum(Class<?> type) {
        mType = type;
    }

    @Override
    public List<Class<?>> getConvertibles() {
        return Collections.<Class<?>>singletonList(mType);
    }

    @Override
    public void toJson(Json j, Property property, JSONObject out) {
        out.put(property.getName(), ((Enum<?>) property.get()).name());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void toProperty(Json j, JSONObject from, Property property) {
        // A missing key gives null from optString, which leaves value null, so the property is set
        // to null.
        String name = from.optString(property.getName(), null);
        Object value = null;
        if (name != null) {
            // Names within an enum are unique, so at most one constant matches: a stored "RED"
            // picks RED, and a misspelt name leaves null.
            for (Object c : mType.getEnumConstants()) {
                if (((Enum) c).name().equals(name)) {
                    value = c;
                }
            }
        }
        property.set(value);
    }
}
