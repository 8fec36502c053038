/*
 * Declares an enum with no constants, so no DSType value can exist.
 */
package de.brilaro.vfs.foundation;

public enum DSType {
}
