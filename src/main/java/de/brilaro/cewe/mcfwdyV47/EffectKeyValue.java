/*
 * Extends the key-value pair with an enabled flag that takes part in equality, hashing and
 * cloning; a missing flag reads as disabled.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * Effect key value pair
 */
@Root(name = "effectKV")
public class EffectKeyValue extends DefaultKeyValue {

    /**
     * Kept boxed, so an unset flag is null rather than false; boolNumber = true is passed to the
     * serializer for this field.
     */
    @Attribute(boolNumber = true)
    private Boolean enabled;

    public boolean isEnabled() {
        // Only a stored TRUE yields true, so both null and FALSE read as false.
        return Boolean.TRUE.equals(enabled);
    }

    public void setEnabled(boolean aEnabled) {
        enabled = aEnabled;
    }

    @Override
    public EffectKeyValue clone() throws CloneNotSupportedException {
        // Copies all three fields into a fresh instance; Strings and Boolean are immutable, so the
        // copy does not share mutable state.
        EffectKeyValue effectKeyValue = new EffectKeyValue();
        effectKeyValue.key = key;
        effectKeyValue.value = value;
        effectKeyValue.enabled = enabled;
        return effectKeyValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // enabled is mixed in first, then key and value; with all three null the result is 31*961
        // = 29791.
        result = prime * result + ((enabled == null) ? 0 : enabled.hashCode());
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EffectKeyValue other = (EffectKeyValue) obj;
        if (enabled == null) {
            if (other.enabled != null)
                return false;
        } else if (!enabled.equals(other.enabled))
            return false;
        if (key == null) {
            if (other.key != null)
                return false;
        } else if (!key.equals(other.key))
            return false;
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;
        return true;
    }

}
