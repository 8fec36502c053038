/*
 * Wraps a properties object and answers questions about its properties. It fetches them afresh on
 * every call through the object's PropertiesAccessor, so it always reflects their current state.
 * Lookups by path descend through nested values while each one is itself a properties object.
 * getPropertySet, equalsPropertySet and setValue are all built on that lookup.
 */
package de.brilaro.property;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import std.Function;

/**
 * The properties of a properties object, by name and in a stable order, with access to nested objects.
 */
public final class PropertySet implements Iterable<PropertyRead> {

    private final Object mObject;

    private PropertySet(Object object) {
        mObject = object;
    }

    /**
     * The set of a properties object (see {@link Properties}).
     */
    public static PropertySet create(Object propertiesObject) {
        // Only PropertiesAccessor objects are accepted, because every other method casts mObject
        // to that type.
        if (!(propertiesObject instanceof PropertiesAccessor)) {
            throw new IllegalArgumentException("not a properties object: " + propertiesObject);
        }
        return new PropertySet(propertiesObject);
    }

    /**
     * Builds a fresh snapshot list on each call, in the order forEach hands the properties over.
     */
    private List<PropertyRead> list() {
        final List<PropertyRead> list = new ArrayList<>();
        ((PropertiesAccessor) mObject).forEach(new Function<Boolean, Property>() {
            @Override
            public Boolean apply(Property value) {
                list.add(value);
                return true;
            }
        });
        return list;
    }

    @Override
    public Iterator<PropertyRead> iterator() {
        return list().iterator();
    }

    /**
     * Calls the function for each property until it answers false.
     */
    public void each(Function<Boolean, Property> function) {
        for (PropertyRead p : list()) {
            // A null answer counts as going on; only an explicit false stops the loop.
            Boolean goOn = function.apply((Property) p);
            if (goOn != null && !goOn) {
                return;
            }
        }
    }

    /**
     * The property at the path of names (through nested objects), or null.
     */
    @Nullable
    public PropertyRead getProperty(String... path) {
        // For the path a, b, the name a is looked up on the wrapped object and b on the value of
        // a. A value that is not a properties object, or an unknown name partway along, gives
        // null. An empty path also gives null.
        Object target = mObject;
        PropertyRead p = null;
        for (int i = 0; i < path.length; i++) {
            if (!(target instanceof PropertiesAccessor)) {
                return null;
            }
            p = ((PropertiesAccessor) target).getProperty(path[i]);
            if (p == null) {
                return null;
            }
            target = p.get();
        }
        return p;
    }

    /**
     * The set of the nested object the property holds, or null if it holds none.
     */
    @Nullable
    public PropertySet getPropertySet(String name) {
        PropertyRead p = getProperty(name);
        if (p == null || !(p.get() instanceof PropertiesAccessor)) {
            return null;
        }
        return new PropertySet(p.get());
    }

    /**
     * True if both sets have equal values; with names given, only properties of those names are compared
     * (on every level of nesting).
     */
    public boolean equalsPropertySet(PropertySet other, String... names) {
        if (other == null) {
            return false;
        }
        // Only this set's properties are walked, so a property present only in other does not
        // change the result.
        for (PropertyRead p : list()) {
            PropertyRead o = other.getProperty(p.getName());
            if (o == null) {
                return false;
            }
            PropertySet sub = getPropertySet(p.getName());
            if (sub != null) {
                // If other's value under that name is not a properties object, getPropertySet
                // gives null and the recursive call answers false; the name filter is passed down
                // on every level.
                if (!sub.equalsPropertySet(other.getPropertySet(p.getName()), names)) {
                    return false;
                }
            } else if ((names.length == 0 || contains(names, p.getName())) && !Objects.equals(p.get(), o.get())) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(String[] names, String name) {
        for (String n : names) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the property at the path of names.
     *
     * @throws IllegalArgumentException if there is no writable property at the path
     */
    @SuppressWarnings("unchecked")
    public void setValue(Object value, String... path) {
        // A missing path gives null here and fails the instanceof check, so the exception covers
        // both absent and read-only properties.
        PropertyRead p = getProperty(path);
        if (!(p instanceof PropertyWrite)) {
            throw new IllegalArgumentException("no writable property " + String.join("/", path));
        }
        ((PropertyWrite<Object>) p).set(value);
    }
}
