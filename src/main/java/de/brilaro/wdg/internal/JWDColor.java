/*
 * Provides the single shared instance of the legacy WDColor helper; the private constructor keeps
 * it the only one.
 */
package de.brilaro.wdg.internal;

import de.brilaro.wdg.WDColor;

/**
 * The colour helper of the legacy drawing API.
 */
public final class JWDColor implements WDColor {
    private static final JWDColor INSTANCE = new JWDColor();

    private JWDColor() {
    }

    public static JWDColor getInstance() {
        return INSTANCE;
    }
}
