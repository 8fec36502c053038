/*
 * Exposes a version string, meant to change whenever content changes.
 */
package de.brilaro.vfs;

/**
 * A version that changes whenever the content changes.
 */
public interface AbstractionVersion {
    String getVersion();
}
