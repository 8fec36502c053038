package com.brilaro.wiz;

/**
 * Compression is the compression algorithm used to compress data. It is unrelated to the cryptographic or checksum
 * algorithms.
 */
public enum Compression {
    /**
     * No compression at all.
     */
    None(0x00),
    /**
     * GZIP compression.
     */
    GZIP(0x01),
    /**
     * Snappy compression.
     */
    SNAPPY(0x02),
    /**
     * AutoGZIP lets the BlobWriter adopt the compression of the first written block for the rest of a blob.
     */
    AutoGZIP(-1);

    private static final Compression[] VALUES = values();
    private final int id;

    Compression(int id) {
        this.id = id;
    }

    /**
     * The id is used as an array index, so only ids matching declaration order resolve; AutoGZIP's
     * -1 throws.
     */
    public static Compression fromId(int id) throws IndexOutOfBoundsException {
        return VALUES[id];
    }

    public int getId() {
        return id;
    }


}
