/*
 * Ticket types. getName is static and always returns "type", the name of Field.TYPE.
 */
package de.brilaro.supportiety.client;

/**
 * Ticket types, sent under the value name {@link #getName()}.
 */
public enum Type {
    EVENT,
    ERROR;

    public static String getName() {
        return Field.TYPE.toString();
    }
}
