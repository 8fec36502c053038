/*
 * Carries FontSettings and the dragged view from a drag source to DnDIHandlerPrjEngine, which
 * forwards the settings object as it is to setContent. set stores both values, and the getters
 * return the same references.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDView;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.android.core.ui.dnd.UnsupportedFlavorException;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;

import java.io.IOException;

/**
 * A drag source view with font settings inside
 */
public class DnDTransferableFontSettings implements Transferable {
    public static final DataFlavor FONTSETTINGS_FLAVOR = new DataFlavor(FontSettings.class);
    public static final DataFlavor[] FLAVORS = new DataFlavor[]{FONTSETTINGS_FLAVOR};
    private DnDView mDnDView;
    private FontSettings mFontSettings;

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(FONTSETTINGS_FLAVOR);
    }

    /**
     * Returns the stored settings for any flavor argument. The type is decided by the importing
     * handler's instanceof check, not here.
     */
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        return mFontSettings;
    }

    public void set(FontSettings FontSettings, DnDView DnDView) {
        mFontSettings = FontSettings;
        mDnDView = DnDView;
    }

    @Override
    public DnDView getDnDView() {
        return mDnDView;
    }
}
