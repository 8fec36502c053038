/*
 * Builds composite predicates out of the Predicate type's apply method: conjunction, disjunction,
 * negation, equality with one fixed value, and a constant true. Each result is a lambda that
 * applies its parts only when it is itself applied, with the two-argument forms short-circuiting.
 */
package de.brilaro.core.lang;

import java.util.Collection;

public class Predicates {

    public static <T> Predicate<T> and(final Predicate<T> fn1, final Predicate<T> fn2) {
        return t -> fn1.apply(t) && fn2.apply(t);
    }

    public static <T> Predicate<T> or(final Predicate<T> fn1, final Predicate<T> fn2) {
        return t -> fn1.apply(t) || fn2.apply(t);

    }

    public static <T> Predicate<T> equal(final T ident) {
        return t -> Objects.equals(t, ident);
    }

    public static <T> Predicate<T> TRUE() {
        return t -> true;
    }

    public static <T> Predicate<T> and(final Collection<Predicate<T>> fns) {
        return t -> {
            // Starts false, so an empty collection yields false; otherwise the loop stops at the
            // first predicate that fails, and true results only if every one passes.
            boolean res = false;
            for (Predicate<T> fn : fns) {
                res = fn.apply(t);
                if (!res) {
                    return false;
                }
            }

            return res;
        };

    }

    public static <T> Predicate<T> not(final Predicate<T> fn) {
        return t -> !fn.apply(t);
    }

}
