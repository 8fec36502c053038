/*
 * The two categories a ticket can be filed under.
 */
package de.brilaro.supportiety.client;

/**
 * Ticket categories.
 */
public enum Category {
    REPORTING,
    TRACKING
}
