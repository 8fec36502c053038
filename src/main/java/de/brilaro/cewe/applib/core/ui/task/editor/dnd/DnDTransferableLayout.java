/*
 * Carries a layout Template and the dragged view. DnDIHandlerLayouts checks for this type and
 * passes the template, along with the recorded drop section, to the controller's setContent.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDView;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.android.core.ui.dnd.UnsupportedFlavorException;
import de.brilaro.cewe.resources.layout.Template;

import java.io.IOException;

/**
 * A drag source view with a layout template inside
 */
public class DnDTransferableLayout implements Transferable {
    /**
     * DnDIHandlerLayouts advertises only this flavor, and DnDIHandlerPrjEngine does not list it.
     */
    public static final DataFlavor LAYOUT_FLAVOR = new DataFlavor(Template.class);
    public static final DataFlavor[] FLAVORS = new DataFlavor[]{LAYOUT_FLAVOR};
    private DnDView mDnDView;
    private Template mLayout;

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(LAYOUT_FLAVOR);
    }

    /**
     * Returns the template for any flavor argument, or null if set was not called first.
     */
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        return mLayout;
    }

    public void set(Template layout, DnDView DnDView) {
        mLayout = layout;
        mDnDView = DnDView;
    }

    @Override
    public DnDView getDnDView() {
        return mDnDView;
    }
}
