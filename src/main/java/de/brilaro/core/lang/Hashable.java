/*
 * An interface for objects that write their own state into a hash calculator.
 */
package de.brilaro.core.lang;

/**
 * An object which feeds its relevant state into a {@link HashCalculator}.
 */
public interface Hashable {

    void hash(HashCalculator hashCalculator);
}
