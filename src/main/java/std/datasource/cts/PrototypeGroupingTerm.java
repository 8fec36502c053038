/*
 * Records the ordered field types of a grouping, so queries can be matched by the shape of their
 * grouping alone.
 */
package std.datasource.cts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.ds.DSQuery;

/**
 * The shape of a grouping: its field types, compared in order.
 */
public class PrototypeGroupingTerm {
    /**
     * Shared empty shape; it matches only groupings with no fields.
     */
    private static final PrototypeGroupingTerm NONE = new PrototypeGroupingTerm(Collections.<Class<? extends Field>>emptyList());
    private final List<Class<? extends Field>> mFields;

    private PrototypeGroupingTerm(List<Class<? extends Field>> fields) {
        // Copies the list, so later changes to the caller's list cannot change this term.
        mFields = Collections.unmodifiableList(new ArrayList<>(fields));
    }

    public static PrototypeGroupingTerm none() {
        return NONE;
    }

    public static PrototypeGroupingTerm fromExpression(DSQuery.Grouping grouping) {
        return new PrototypeGroupingTerm(grouping.getGroupingFields());
    }

    public boolean isPrototypeOf(DSQuery.Grouping grouping) {
        // Order counts: a term for fields [A, B] does not match a grouping of [B, A].
        return mFields.equals(grouping.getGroupingFields());
    }

    @Override
    public boolean equals(Object o) {
        // equals and hashCode both use the field list, so equal terms hash alike and work as map
        // keys.
        return o instanceof PrototypeGroupingTerm && ((PrototypeGroupingTerm) o).mFields.equals(mFields);
    }

    @Override
    public int hashCode() {
        return mFields.hashCode();
    }

    @Override
    public String toString() {
        return "PrototypeGroupingTerm{" + mFields + '}';
    }
}
