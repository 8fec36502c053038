package de.brilaro.android.core.ui.dnd;

/**
 * Accepts data its drop target's import handler supports and imports it on drop.
 */
public class DefaultDropTargetListener implements DropTargetListener {
    @Override
    public boolean accepts(DnDEvent event) {
        DropTarget target = event.getDnDContext().getCurrentDropTarget();
        Transferable t = event.getTransferable();
        if (target == null || t == null || target.getImportHandler() == null) {
            return false;
        }
        for (DataFlavor f : target.getImportHandler().getSupportedDataFlavors()) {
            if (t.isDataFlavorSupported(f)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void dragEnter(DnDEvent event) {
    }

    @Override
    public void dragOver(DnDEvent event) {
    }

    @Override
    public void dragExit(DnDEvent event) {
    }

    @Override
    public void dropActionChanged(DnDEvent event) {
    }

    @Override
    public boolean drop(DnDEvent event) {
        DnDContext ctx = event.getDnDContext();
        DropTarget target = ctx.getCurrentDropTarget();
        if (target == null || target.getImportHandler() == null) {
            return false;
        }
        return target.getImportHandler().importData(ctx.getCurrentDragSource(), target, event.getTransferable());
    }
}
