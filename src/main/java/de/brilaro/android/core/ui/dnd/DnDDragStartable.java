package de.brilaro.android.core.ui.dnd;

/**
 * A view that decides itself when a drag starts (e.g. on a long press of a child) and tells its listeners.
 */
public interface DnDDragStartable {
    void registerOnDragStartListener(DnDOnDragStartListener listener);

    void unRegisterOnDragStartListener(DnDOnDragStartListener listener);
}
