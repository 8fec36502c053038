package de.brilaro.android.core.ui.dnd;

public interface DragSourceListener {
    void dragStart(DnDEvent event);

    void onDrag(DnDEvent event);

    void dragEnter(DnDEvent event);

    void dragOver(DnDEvent event);

    void dragExit(DnDEvent event);

    void dropActionChanged(DnDEvent event);

    void dragDropRejected(DnDEvent event);

    void dragDropEnd(DnDEvent event);
}
