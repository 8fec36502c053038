/*
 * Holds a single key and value, written through set and read through getKey and get. equals and
 * hashCode combine both fields, so the pair itself is the object's identity.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "kv")
public class DefaultKeyValue implements KeyValue {
    @Attribute(name = "k")
    protected String key;
    @Attribute(name = "v")
    protected String value;

    @Override
    public void set(String aKey, String aValue) {
        key = aKey;
        value = aValue;
    }

    @Override
    public String get(String aKey) {
        return value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the usual 31-multiplier combination with null counted as 0: a pair whose key and
        // value are both null hashes to 31*(31*1+0)+0 = 961.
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
        // Requires an exact class match, so this never equals an EffectKeyValue even when key and
        // value agree, which keeps equals symmetric with the subclass.
        if (getClass() != obj.getClass())
            return false;
        DefaultKeyValue other = (DefaultKeyValue) obj;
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
