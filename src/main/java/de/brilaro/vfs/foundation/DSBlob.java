package de.brilaro.vfs.foundation;

import de.brilaro.core.json.JSONObject;

public class DSBlob extends DSEntry {
    private long mSize;
    private long mLastMod;
    private Hash mHash;
    private String mVersion;

    public DSBlob(String displayName, Path path, Hash hash, String versionHint, long size, long timestamp) {
        super(displayName, path);
        mHash = hash;
        mVersion = versionHint;
        mSize = size;
        mLastMod = timestamp;
    }

    /**
     * No-arg constructor for reflective creation by readJson and json2LazyList; getFromJson then
     * fills the fields.
     */
    DSBlob() {

    }

    @Override
    public DSType getType() {
        return DSEntry.DSType.BLOB;
    }

    protected DSBlob(DSBlob e) {
        // Copies fields directly, so the hash reference is shared with e.
        this(e.getDisplayName(), e.getPath(), e.mHash, e.mVersion, e.mSize, e.mLastMod);
    }

    /**
     * Returns the size in bytes
     *
     * @return size
     */
    public long getSize() {
        return mSize;
    }

    /**
     * Returns the blob hash value
     *
     * @return the hash value
     */
    public Hash getHash() {
        return mHash;
    }

    /**
     * Returns the version as given by the data source
     *
     * @return the version
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * The last modification timestamp
     *
     * @return the timestamp
     */
    public long getLastModified() {
        return mLastMod;
    }


    @Override
    public void putAsJson(JSONObject dst) throws Exception {
        super.putAsJson(dst);
        // Needs a non-null hash: a blob created without one cannot be serialized.
        dst.put("hashType", mHash.getType().name());
        dst.put("hashValue", mHash.getValue());
        dst.put("size", mSize);
        dst.put("lastMod", mLastMod);
        dst.put("version", mVersion);
    }

    @Override
    public void getFromJson(JSONObject src) throws Exception {
        super.getFromJson(src);
        mHash = new Hash(HashType.valueOf(src.getString("hashType")), src.getString("hashValue"));
        mSize = src.getLong("size");
        mLastMod = src.getLong("lastMod");
        // version is optional; a blob written with a null version has no version key.
        mVersion = src.has("version") ? src.getString("version") : null;
    }
}
