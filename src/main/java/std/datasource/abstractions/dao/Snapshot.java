/*
 * An immutable value describing one state of a transactional data source: its id, name, message,
 * timestamp and whether it is a commit or a tag. Instances are made only through create and
 * compare by all five values.
 */
package std.datasource.abstractions.dao;

/**
 * A state of a transactional data source: a commit (Transaction) or a tag.
 */
public final class Snapshot {
    private final String mId;
    private final String mName;
    private final String mMessage;
    private final long mTimestamp;
    private final SnapshotKind mKind;

    private Snapshot(String id, String name, String message, long timestamp, SnapshotKind kind) {
        mId = id;
        mName = name;
        mMessage = message;
        mTimestamp = timestamp;
        mKind = kind;
    }

    /**
     * The constructor is private, so this is the only way to make a Snapshot; it performs no
     * checks.
     */
    public static Snapshot create(String id, String name, String message, long timestamp, SnapshotKind kind) {
        return new Snapshot(id, name, message, timestamp, kind);
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public SnapshotKind getKind() {
        return mKind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Snapshot)) return false;
        Snapshot s = (Snapshot) o;
        // Equality needs all five values to match; id, name and message may be null and compare
        // through Objects.equals.
        return mTimestamp == s.mTimestamp && mKind == s.mKind && java.util.Objects.equals(mId, s.mId)
                && java.util.Objects.equals(mName, s.mName) && java.util.Objects.equals(mMessage, s.mMessage);
    }

    @Override
    public int hashCode() {
        // Hashes the same five values that equals compares, so equal snapshots always hash
        // equally.
        return java.util.Objects.hash(mId, mName, mMessage, mTimestamp, mKind);
    }

    @Override
    public String toString() {
        // For example, a tag with id a1, name v2, timestamp 5 and message m prints as Snapshot{Tag
        // a1 'v2' 5 'm'}.
        return "Snapshot{" + mKind + " " + mId + " '" + mName + "' " + mTimestamp + " '" + mMessage + "'}";
    }

    public enum SnapshotKind {
        Transaction,
        Tag
    }
}
