/*
 * Moves list properties between the property model and JSON arrays, in both directions. toJson
 * walks the list and writes each element in one of three ways: a properties object goes through
 * Json.toJson as a nested object, an enum is written by its name, and any other value is written
 * raw. toProperty reads the array back. It uses the element class that a PropertyWithType reports
 * to rebuild nested objects, look enum constants up by name and narrow numbers. Without that
 * class, every JSON value goes into the list as it is.
 */
package de.brilaro.property.serializer.json.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.property.PropertiesAccessor;
import de.brilaro.property.Property;
import de.brilaro.property.PropertyList;
import de.brilaro.property.PropertyWithType;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

/**
 * Converts lists to JSON arrays; elements are properties objects, enums (by name), strings, numbers or
 * booleans, read back as the property's element type.
 */
public class JCList implements JsonConverter {

    @Override
    public List<Class<?>> getConvertibles() {
        return Arrays.<Class<?>>asList(PropertyList.class, List.class, ArrayList.class);
    }

    @Override
    public void toJson(Json j, Property property, JSONObject out) {
        JSONArray array = new JSONArray();
        // Element order is kept, and nested properties objects go through the shared Json so that
        // their own converters apply.
        for (Object o : (List<?>) property.get()) {
            if (o instanceof PropertiesAccessor) {
                array.put(j.toJson(o));
            } else if (o instanceof Enum) {
                array.put(((Enum<?>) o).name());
            } else {
                array.put(o);
            }
        }
        out.put(property.getName(), array);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void toProperty(Json j, JSONObject from, Property property) {
        // When optJSONArray yields null, the property is set to null rather than to an empty list.
        JSONArray array = from.optJSONArray(property.getName());
        if (array == null) {
            property.set(null);
            return;
        }
        // Only a PropertyWithType says what the elements are. For any other property, type stays
        // null and every non-null value is added as read.
        Class<?> type = property instanceof PropertyWithType ? ((PropertyWithType) property).getWrappedClass() : null;
        List<Object> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            Object v = array.get(i);
            // The checks run in this order. With an enum element type, a number is matched by its
            // text form before the number branch is reached. A nested object with no known type is
            // kept as the JSONObject itself.
            if (JSONObject.NULL.equals(v)) {
                list.add(null);
            } else if (v instanceof JSONObject && type != null) {
                list.add(j.create(type, (JSONObject) v));
            } else if (type != null && type.isEnum()) {
                // A name with no matching constant leaves e null, so unknown names become null
                // elements instead of failing.
                Object e = null;
                for (Object c : type.getEnumConstants()) {
                    if (((Enum) c).name().equals(v.toString())) {
                        e = c;
                    }
                }
                list.add(e);
            } else if (v instanceof Number && type != null) {
                Number n = (Number) v;
                if (type == Integer.class) {
                    list.add(n.intValue());
                } else if (type == Long.class) {
                    list.add(n.longValue());
                } else if (type == Float.class) {
                    list.add(n.floatValue());
                } else if (type == Double.class) {
                    list.add(n.doubleValue());
                } else if (type == Short.class) {
                    list.add(n.shortValue());
                } else if (type == Byte.class) {
                    list.add(n.byteValue());
                } else {
                    list.add(n);
                }
            } else {
                list.add(v);
            }
        }
        property.set(list);
    }
}
