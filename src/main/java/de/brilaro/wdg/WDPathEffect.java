package de.brilaro.wdg;

/**
 * A PathEffect of the legacy drawing API (no operations of its own).
 */
public interface WDPathEffect {
}
