/*
 * One filter property with a type, a name, a value and an enabled flag, all held as XML
 * attributes. The type is stored as the FilterPropertyType constant name and the value as a
 * String. Every typed getter and setter converts through the constant that the stored type names,
 * so the type must be set before a value is read or written. Properties creates instances through
 * its add methods and copies them with createCopy.
 */
package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * Eigenschaft von einem Filter, wird in FilterSettings vorgenommen
 * 
 * 
 */
@Root(name = "property")
public class Property implements SettableFilterProperty, Hashable {

    @Attribute
    private String type;
    @Attribute
    private String name;
    @Attribute
    private String value;
    @Attribute
    private boolean enabled;

    public Property(FilterPropertyType type, String name, String value, boolean enabled) {
        // A null type fails here with a NullPointerException from type.name().
        this.type = type.name();
        this.name = name;
        this.value = value;
        this.enabled = enabled;
    }

    public Property() {

    }

    /**
     * Field-by-field copy, the same as the copy constructor below.
     */
    public static Property createCopy(Property p) {
        Property result = new Property();
        result.type = p.type;
        result.name = p.name;
        result.value = p.value;
        result.enabled = p.enabled;
        return result;
    }

    /**
     * Creates a copy
     * 
     * @param property
     */
    public Property(Property property) {
        this.type = property.type;
        this.name = property.name;
        this.value = property.value;
        this.enabled = property.enabled;
    }

    @Override
    public FilterPropertyType getType() {
        // Enum.valueOf throws NullPointerException when no type was ever set, as after the
        // no-argument constructor, and IllegalArgumentException when the stored text names no
        // constant.
        return FilterPropertyType.valueOf(type);
    }

    void setType(FilterPropertyType type) {
        if (type == null) {
            // Rejecting null here lets getType resolve the stored name later.
            throw new IllegalArgumentException();
        }
        this.type = type.name();
    }

    @Override
    public String getName() {
        return name;
    }

    void setName(String key) {
        this.name = key;
    }

    @Override
    public int getAsInt() {
        // The stored text is parsed by the property's own type constant, so reading it as a
        // different kind than was written depends on FilterPropertyType's conversions.
        return getType().asInt(value);
    }

    @Override
    public float getAsFloat() {
        return getType().asFloat(value);
    }

    @Override
    public double getAsDouble() {
        return getType().asDouble(value);
    }

    @Override
    public boolean getAsBoolean() {
        return getType().asBool(value);
    }

    @Override
    public String getAsString() {
        return getType().asString(value);
    }

    public void setAsInt(int val) {
        // The value is formatted through the current type, so the same int may be stored as
        // different text once the type changes.
        this.value = getType().toIntString(val);
    }

    @Override
    public void setAsFloat(float val) {
        this.value = getType().toFloatString(val);
    }

    public void setAsDouble(double val) {
        this.value = getType().toDoubleString(val);
    }

    @Override
    public void setAsBoolean(boolean val) {
        this.value = getType().toBoolString(val);
    }

    public void setAsString(String val) {
        this.value = getType().toStringString(val);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    @Override
    public long getAsLong() {
        return getType().asLong(value);
    }

    @Override
    public void hash(HashCalculator hashCalculator) {
        // The order is enabled, name, type, then the value text; changing it changes every hash.
        hashCalculator.update(enabled);
        hashCalculator.update(name);
        hashCalculator.update(type);
        hashCalculator.update(value);

    }
}
