package de.brilaro.android.core.ui.dnd;

/**
 * Takes the data dropped on a drop target.
 */
public abstract class ImportHandler {
    public abstract DataFlavor[] getSupportedDataFlavors();

    public abstract boolean importData(DragSource source, DropTarget target, Transferable transferable);
}
