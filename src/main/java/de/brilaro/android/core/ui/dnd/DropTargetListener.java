package de.brilaro.android.core.ui.dnd;

public interface DropTargetListener {
    /**
     * @return true if the target takes the dragged data
     */
    boolean accepts(DnDEvent event);

    void dragEnter(DnDEvent event);

    void dragOver(DnDEvent event);

    void dragExit(DnDEvent event);

    void dropActionChanged(DnDEvent event);

    /**
     * @return true if the drop succeeded
     */
    boolean drop(DnDEvent event);
}
