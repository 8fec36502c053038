/*
 * A mutable two-value tuple. Equality and hash are built on both values, with nulls allowed.
 */
package de.brilaro.core.lang;

/**
 * Two values.
 */
public class Pair<A, B> {

    /**
     * Both fields have setters. A pair's hash changes when they are set, so do not mutate a pair
     * while it is a key in a hash-based collection.
     */
    private A first;
    private B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public void setFirst(A first) {
        this.first = first;
    }

    public void setSecond(B second) {
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The check is instanceof, so any Pair subclass with equal values counts as equal.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        // Each side is compared with the null-safe helper, so (null, "x") equals (null, "x").
        return Objects.equals(first, p.first) && Objects.equals(second, p.second);
    }

    @Override
    public int hashCode() {
        // A null side counts as 0. For example, (null, s) hashes to s.hashCode(), and (a, null) to
        // a.hashCode() * 31.
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
