package de.brilaro.android.core.ui.dnd;

import android.graphics.Canvas;

/**
 * A view that can be dragged: it draws its drag image and tells its size.
 */
public interface DnDAbleView {
    void drawDnD(Canvas canvas);

    int getDnDWidth();

    int getDnDHeight();

    boolean isDragable();

    /**
     * Hides the view itself while its drag image is moved around.
     */
    void setDraggingVisible(boolean visible);
}
