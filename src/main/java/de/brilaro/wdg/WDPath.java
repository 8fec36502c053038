package de.brilaro.wdg;

/**
 * A Path of the legacy drawing API (no operations of its own).
 */
public interface WDPath {
}
