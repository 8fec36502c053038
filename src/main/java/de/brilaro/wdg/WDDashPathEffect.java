package de.brilaro.wdg;

/**
 * A dash pattern of the legacy drawing API.
 */
public interface WDDashPathEffect extends WDPathEffect {
}
