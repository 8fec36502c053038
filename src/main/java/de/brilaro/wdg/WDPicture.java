package de.brilaro.wdg;

/**
 * A Picture of the legacy drawing API (no operations of its own).
 */
public interface WDPicture {
}
