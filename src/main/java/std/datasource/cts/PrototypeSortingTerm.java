/*
 * Records the ordered sorting directives of a sorting, so queries can be matched by the shape of
 * their sorting.
 */
package std.datasource.cts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.datasource.abstractions.ds.DSQuery;

/**
 * The shape of a sorting: the list of its directives (field and direction), compared in order.
 */
public class PrototypeSortingTerm {
    /**
     * Shared empty shape; it matches only sortings with no directives.
     */
    private static final PrototypeSortingTerm NONE = new PrototypeSortingTerm(Collections.<DSQuery.SortingDirective>emptyList());
    private final List<DSQuery.SortingDirective> mDirectives;

    private PrototypeSortingTerm(List<DSQuery.SortingDirective> directives) {
        // Copies the list, so later changes to the caller's list cannot change this term.
        mDirectives = Collections.unmodifiableList(new ArrayList<>(directives));
    }

    public static PrototypeSortingTerm none() {
        return NONE;
    }

    public static PrototypeSortingTerm fromExpression(DSQuery.Sorting sorting) {
        return new PrototypeSortingTerm(sorting.getSortings());
    }

    public boolean isPrototypeOf(DSQuery.Sorting sorting) {
        // Compares in order, using each SortingDirective's own equals; the same directives in a
        // different order do not match.
        return mDirectives.equals(sorting.getSortings());
    }

    @Override
    public boolean equals(Object o) {
        // equals and hashCode both use the directive list, so equal terms hash alike.
        return o instanceof PrototypeSortingTerm && ((PrototypeSortingTerm) o).mDirectives.equals(mDirectives);
    }

    @Override
    public int hashCode() {
        return mDirectives.hashCode();
    }

    @Override
    public String toString() {
        return "PrototypeSortingTerm{" + mDirectives + '}';
    }
}
