package de.brilaro.android.core.ui.dnd;

import android.view.MotionEvent;

public interface DnDOnDragStartListener {
    void startAsDrag(MotionEvent event);
}
