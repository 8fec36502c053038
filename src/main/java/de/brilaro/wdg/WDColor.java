package de.brilaro.wdg;

/**
 * A Color of the legacy drawing API (no operations of its own).
 */
public interface WDColor {
}
