/*
 * Names of the values sent with a ticket, each in lower case.
 */
package de.brilaro.supportiety.client;

import java.util.Locale;

/**
 * Names of ticket values; {@link #toString()} is the name sent.
 */
public enum Field {
    CATEGORY,
    TYPE,
    EVENT_ID,
    ERROR_ID,
    MESSAGE;

    @Override
    public String toString() {
        // Locale.US always makes EVENT_ID "event_id", whatever the default locale.
        return name().toLowerCase(Locale.US);
    }
}
