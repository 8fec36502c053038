/*
 * Declares an area's mask and overlay decorations, each as an Id with a ratio and a relative
 * rectangle, plus an origin rectangle; unlike the other area views it does not extend AreaBase.
 */
package de.brilaro.cewe.wdyppm.v1;

import std.datasource.abstractions.dao.Id;

/**
 * An area decorated with a mask and an overlay image, each placed relative to the area.
 */
public interface AreaDecoration {
    Id getMask();

    void setMask(Id id);

    float getMaskRatio();

    void setMaskRatio(float ratio);

    Rect getMaskRelativeRect();

    void setMaskRelativeRect(Rect rect);

    Id getOverlay();

    void setOverlay(Id id);

    float getOverlayRatio();

    void setOverlayRatio(float ratio);

    Rect getOverlayRelativeRect();

    void setOverlayRelativeRect(Rect rect);

    Rect getOriginRelativeRect();

    void setOriginRelativeRect(Rect rect);
}
