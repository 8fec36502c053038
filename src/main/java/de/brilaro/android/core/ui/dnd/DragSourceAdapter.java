package de.brilaro.android.core.ui.dnd;

/**
 * A {@link DragSourceListener} that does nothing; override what is needed.
 */
public class DragSourceAdapter implements DragSourceListener {
    @Override
    public void dragStart(DnDEvent event) {
    }

    @Override
    public void onDrag(DnDEvent event) {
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
    public void dragDropRejected(DnDEvent event) {
    }

    @Override
    public void dragDropEnd(DnDEvent event) {
    }
}
