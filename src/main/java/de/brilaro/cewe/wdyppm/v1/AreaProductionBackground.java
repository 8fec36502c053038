/*
 * Declares a background area view: the background Id plus alignment, fading, hue and rotation
 * settings for that image, each read and replaced as a whole object.
 */
package de.brilaro.cewe.wdyppm.v1;

import std.datasource.abstractions.dao.Id;

/**
 * A background area with its {@link #getBackground()} reference and the parameters {@link #getAlignment()},
 * {@link #getMulticolorFading()} and {@link #getMulticolorHue()}.
 */
public interface AreaProductionBackground extends AreaBase {
    /**
     * These parameters apply to the referenced background image.
     */
    BackgroundAlignment getAlignment();

    void setAlignment(BackgroundAlignment a);

    Id getBackground();

    void setBackground(Id id);

    BackgroundFading getMulticolorFading();

    void setMulticolorFading(BackgroundFading b);

    BackgroundHue getMulticolorHue();

    BackgroundRotation getRotation();

    /**
     * Overloads AreaBase.setRotation(int); this one takes a BackgroundRotation that belongs to the
     * background image.
     */
    void setRotation(BackgroundRotation rotation);

    void setMulticolorHue(BackgroundHue h);
}
