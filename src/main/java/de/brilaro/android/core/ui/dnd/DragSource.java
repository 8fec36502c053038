package de.brilaro.android.core.ui.dnd;

import android.view.View;

public interface DragSource {
    void addOnTouchListener(View.OnTouchListener onTouchListener);

    boolean canExport();

    ExportHandler getExportHandler();

    DnDPreviewRenderer getPreviewRenderer();

    DragSourceListener getDragSourceListener();
}
