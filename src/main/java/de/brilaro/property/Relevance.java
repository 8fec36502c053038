package de.brilaro.property;

/**
 * Who a property is meant for.
 */
public enum Relevance {
    /** shown and changed by users */
    PUBLIC,
    /** only used by the implementation */
    INTERNAL
}
