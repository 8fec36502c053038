package de.brilaro.android.core.ui.dnd;

import android.view.MotionEvent;

public interface DropTarget {
    boolean canImport();

    /**
     * @return true if the (raw) position of the event is over this target
     */
    boolean movedOver(MotionEvent motionEvent);

    ImportHandler getImportHandler();

    DropTargetListener getDropTargetListener();
}
