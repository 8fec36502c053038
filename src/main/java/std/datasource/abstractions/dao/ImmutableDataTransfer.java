/*
 * Provides the shared storage, value equality and string form for all DT field classes. Each
 * subclass only adds a constructor and a setValue that builds a new instance of its own class.
 * Because equality also checks the class, the field class works as a distinct key even when two
 * fields hold the same value type.
 */
package std.datasource.abstractions.dao;

/**
 * Base of the value fields: the value never changes, setValue makes a new instance. Two fields are
 * equal when they are of the same class and hold equal values.
 */
public abstract class ImmutableDataTransfer<T> implements Field<T> {
    private final T mValue;

    protected ImmutableDataTransfer(T value) {
        mValue = value;
    }

    @Override
    public T getValue() {
        return mValue;
    }

    /**
     * Same as getValue.
     */
    public T get() {
        return mValue;
    }

    public abstract ImmutableDataTransfer<T> setValue(T value);

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so a DTCreatedAt and a DTLastMod that both hold
        // 5 are not equal.
        if (o == null || getClass() != o.getClass()) return false;
        Object other = ((ImmutableDataTransfer<?>) o).mValue;
        return mValue == null ? other == null : mValue.equals(other);
    }

    @Override
    public int hashCode() {
        // A null value hashes to 0, which stays consistent with equals, where two null values
        // count as equal.
        return mValue == null ? 0 : mValue.hashCode();
    }

    @Override
    public String toString() {
        // A null value prints as "null".
        return String.valueOf(mValue);
    }
}
