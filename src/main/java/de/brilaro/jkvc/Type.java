/*
 * Enumerates the value kinds a field may carry, plus the field names stores keep for their own
 * bookkeeping; the reserved set is unmodifiable, so adding to it throws.
 */
package de.brilaro.jkvc;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The kinds of values an {@link Entry} field holds.
 */
public enum Type {
    BOOL,
    BYTEBUFFER,
    DOUBLE,
    LONG,
    OBJECT,
    STREAM,
    STRING;

    /**
     * Field names the stores use themselves (row id, size and last access).
     */
    public static final Set<String> RESERVED = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("id", "rowsize", "rowlastaccess")));
}
