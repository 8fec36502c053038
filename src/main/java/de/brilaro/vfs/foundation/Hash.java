/*
 * Pairs a HashType with its string value in an immutable holder; the constructor checks neither
 * field.
 */
package de.brilaro.vfs.foundation;

public class Hash {
    private final static Hash NONE = new Hash(HashType.NONE, "");
    private final HashType mType;
    private final String mValue;

    public Hash(HashType type, String value) {
        mType = type;
        mValue = value;
    }

    public HashType getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }
}
