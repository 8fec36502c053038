package de.brilaro.vfs.foundation;

/**
 * A type of a hash-algorithm to determine the hash of a data object.
 */
public enum HashType {
    /**
     * Names are used as they stand. Renaming any constant changes its name() value.
     */
    MD5,
    NONE,
    UNKOWN
}
