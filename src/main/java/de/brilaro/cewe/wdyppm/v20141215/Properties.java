/*
 * Holds an id and a list of named, typed filter properties, mapped to a "properties" element with
 * one "property" entry each, and serves them through the FilterSettings view. Beside the list sits
 * a TreeMap from name to Property that ensureCache builds lazily on first lookup. addGeneric and
 * remove then update list and map together so both hold the same entries. Adding a name that is
 * already present throws, get on an absent name throws, and remove returns null when nothing
 * matches.
 */
package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@Root(name = "properties")
public class Properties implements FilterSettings, Hashable {
    @Attribute
    private String id;

    @ElementList(entry = "property")
    private List<Property> properties;

    /**
     * Marked transient and only rebuilt while null, so every change to the list after it is built
     * must also be applied here, as addGeneric and remove do.
     */
    private transient Map<String, Property> propertyCache;

    /**
     * Deep copy: each Property is copied through Property.createCopy, a null list stays null, and
     * the cache is left null so the copy builds its own on first use.
     */
    public static Properties createCopy(Properties obj) {
        Properties props = new Properties();
        props.id = obj.id;

        final List<Property> props2 = obj.properties;
        if (props2 != null) {
            props.properties = new ArrayList<Property>(props2.size());
            for (Property p : obj.properties) {
                props.properties.add(Property.createCopy(p));
            }
        }
        return props;
    }

    private void ensureCache() {
        if (propertyCache == null) {
            propertyCache = new TreeMap<>();
            if (properties != null) {
                for (Property f : properties) {
                    // If the list holds two entries with the same name, for example from loaded
                    // XML, the later one replaces the earlier here, so lookups see the last.
                    propertyCache.put(f.getName(), f);
                }
            }
        }
    }

    /**
     * Common path of the typed add methods: creates the list if needed, builds the cache before
     * the duplicate check, then appends an enabled or disabled Property with type and name set and
     * no value, which the caller sets afterwards.
     */
    private Property addGeneric(String key, FilterPropertyType type, boolean isEnabled) {
        if (properties == null) {
            properties = new ArrayList<Property>();
        }
        ensureCache();

        if (hasProperty(key)) {
            throw new IllegalArgumentException("already have a property of " + key);
        }

        Property p = new Property();
        // The type must be set before any typed setter runs, because Property formats the value
        // through its type.
        p.setType(type);
        p.setName(key);
        p.setEnabled(isEnabled);
        // Appended to both list and map so the two stay consistent.
        properties.add(p);
        propertyCache.put(key, p);
        return p;
    }

    private Property addGeneric(String key, FilterPropertyType type) {
        return addGeneric(key, type, true);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Property addInt(String key, int val, boolean isEnabled) {
        Property p = addGeneric(key, FilterPropertyType.TInt, isEnabled);
        p.setAsInt(val);
        return p;
    }

    public Property addFloat(String key, float val, boolean isEnabled) {
        Property p = addGeneric(key, FilterPropertyType.TFloat, isEnabled);
        p.setAsFloat(val);
        return p;
    }

    public Property addBoolean(String key, boolean val, boolean isEnabled) {
        Property p = addGeneric(key, FilterPropertyType.TBool, isEnabled);
        p.setAsBoolean(val);
        return p;
    }

    public Property addDouble(String key, double val, boolean isEnabled) {
        Property p = addGeneric(key, FilterPropertyType.TDouble, isEnabled);
        p.setAsDouble(val);
        return p;
    }

    public Property addString(String key, String val, boolean isEnabled) {
        Property p = addGeneric(key, FilterPropertyType.TString, isEnabled);
        p.setAsString(val);
        return p;
    }

    /**
     * Convenience overloads that add the property enabled.
     */
    public Property addInt(String key, int val) {
        return addInt(key, val, true);
    }

    public Property addFloat(String key, float val) {
        return addFloat(key, val, true);
    }

    public Property addBoolean(String key, boolean val) {
        return addBoolean(key, val, true);
    }

    public Property addDouble(String key, double val) {
        return addDouble(key, val, true);
    }

    public Property addString(String key, String val) {
        return addString(key, val, true);
    }

    public boolean hasProperty(String key) {
        ensureCache();
        return propertyCache.containsKey(key);
    }

    @Override
    public Property get(String key) {
        // An unknown key throws instead of returning null, so callers that are unsure should check
        // hasProperty first.
        if (!hasProperty(key)) {
            throw new IllegalArgumentException("no such property " + key);
        }
        return propertyCache.get(key);
    }

    public Property remove(String key) {
        if (properties == null) {
            return null;
        }
        ensureCache();
        // Linear search of the list by name; only the first match is removed, from both list and
        // map, and null is returned when the list is null or nothing matches.
        for (Iterator<Property> iter = properties.iterator(); iter.hasNext();) {
            Property p = iter.next();
            if (p.getName().equals(key)) {
                // use the iterator to delete => no ConcurrentModificationException
                iter.remove();
                propertyCache.remove(key);
                return p;
            }
        }
        return null;
    }

    @Override
    public String getFilterId() {
        return id;
    }

    @Override
    public List<String> getFilterProperties() {
        ensureCache();
        // A fresh list in the TreeMap's sorted key order, not insertion order: names added as "b"
        // then "a" come back as "a", "b".
        return new ArrayList<String>(propertyCache.keySet());
    }

    @Override
    public void hash(HashCalculator hashCalculator) {
        // The id comes first, then the properties in list order, so reordering the same properties
        // changes the hash.
        hashCalculator.update(id);
        if (properties != null) {
            for (Property p : properties) {
                hashCalculator.update(p);
            }
        }

    }
}
