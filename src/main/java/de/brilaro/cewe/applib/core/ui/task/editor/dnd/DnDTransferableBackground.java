/*
 * Holds any background object and its drag view for one drag. set fills both fields, and
 * getTransferData and getDnDView hand them back.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDView;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.android.core.ui.dnd.UnsupportedFlavorException;

import java.io.IOException;

/**
 * A drag source view with a background inside
 */
public class DnDTransferableBackground implements Transferable {
    /**
     * The flavor is keyed on this class itself, and neither DnDIHandlerLayouts nor
     * DnDIHandlerPrjEngine lists it among its flavors.
     */
    public static final DataFlavor BACKGROUND_FLAVOR = new DataFlavor(DnDTransferableBackground.class);
    public static final DataFlavor[] FLAVORS = new DataFlavor[]{BACKGROUND_FLAVOR};
    private DnDView mDnDView;
    private Object mBackground;

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(BACKGROUND_FLAVOR);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // Ignores the flavor argument and returns null until set has been called.
        return mBackground;
    }

    public void set(Object background, DnDView DnDView) {
        mBackground = background;
        mDnDView = DnDView;
    }

    @Override
    public DnDView getDnDView() {
        return mDnDView;
    }
}
