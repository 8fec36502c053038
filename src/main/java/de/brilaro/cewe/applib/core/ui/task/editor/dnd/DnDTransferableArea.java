/*
 * Carries the object id of a dragged area together with the dragged view. set must be called
 * before the drag so that the import handler can read the id and the drag framework can get the
 * view.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDView;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.android.core.ui.dnd.UnsupportedFlavorException;
import de.brilaro.cewe.wdyppm.v1.Area;

import java.io.IOException;

/**
 * A drag source view with an area object id inside
 */
public class DnDTransferableArea implements Transferable {
    public static final DataFlavor AREA_FLAVOR = new DataFlavor(Area.class);
    public static final DataFlavor[] FLAVORS = new DataFlavor[]{AREA_FLAVOR};
    private DnDView mDnDView;
    private String mObjId;

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(AREA_FLAVOR);
    }

    /**
     * Returns the stored id whatever flavor is passed, and null if set was never called.
     */
    @Override
    public String getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        return mObjId;
    }

    public void set(String objId, DnDView DnDView) {
        mObjId = objId;
        mDnDView = DnDView;
    }

    @Override
    public DnDView getDnDView() {
        return mDnDView;
    }
}
