package de.brilaro.android.core.ui.dnd;

import android.content.Context;

/**
 * Creates the data of a drag started at a drag source.
 */
public abstract class ExportHandler {
    protected final Context mContext;

    public ExportHandler() {
        this(null);
    }

    public ExportHandler(Context context) {
        mContext = context;
    }

    public abstract boolean canExport(DragSource dragSource, DropTarget dropTarget);

    public abstract Transferable createTransferable(DragSource dragSource);
}
