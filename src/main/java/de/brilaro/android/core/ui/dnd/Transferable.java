package de.brilaro.android.core.ui.dnd;

import java.io.IOException;

/**
 * The data moved by a drag and drop, offered in one or more flavors.
 */
public interface Transferable {
    DataFlavor[] getTransferDataFlavors();

    boolean isDataFlavorSupported(DataFlavor flavor);

    Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException;

    /**
     * @return the view shown under the finger while dragging
     */
    DnDView getDnDView();
}
