package de.brilaro.android.core.ui.dnd;

import android.graphics.Canvas;

public interface DnDPreviewRenderer {
    void draw(Canvas canvas, DnDEvent event);
}
