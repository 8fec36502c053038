/*
 * Exposes a name meant for display, apart from the object's id.
 */
package de.brilaro.vfs;

/**
 * A human readable name.
 */
public interface AbstractionDisplayName {
    String getDisplayName();
}
