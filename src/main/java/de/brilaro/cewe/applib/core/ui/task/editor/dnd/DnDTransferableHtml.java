/*
 * Holds a markup string and its drag view for one drag. set fills both fields, and the getters
 * return them.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDView;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.android.core.ui.dnd.UnsupportedFlavorException;

import java.io.IOException;

/**
 * A drag source view with markup inside
 */
public class DnDTransferableHtml implements Transferable {
    /**
     * Built from String.class rather than a dedicated type. Neither DnDIHandlerLayouts nor
     * DnDIHandlerPrjEngine lists it among its flavors.
     */
    public static final DataFlavor HTML_FLAVOR = new DataFlavor(String.class);
    public static final DataFlavor[] FLAVORS = new DataFlavor[]{HTML_FLAVOR};
    private DnDView mDnDView;
    private String mMarkup;

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(HTML_FLAVOR);
    }

    /**
     * Returns the markup whatever flavor is requested, or null before set is called.
     */
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        return mMarkup;
    }

    public void set(String markup, DnDView DnDView) {
        mMarkup = markup;
        mDnDView = DnDView;
    }

    @Override
    public DnDView getDnDView() {
        return mDnDView;
    }
}
