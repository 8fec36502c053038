/*
 * Carries an effects-adapter Effect and its drag view through a drag. DnDIHandlerPrjEngine
 * recognises this type and passes the effect unchanged to the controller's setContent.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDView;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.android.core.ui.dnd.UnsupportedFlavorException;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterEffects;

import java.io.IOException;

/**
 * A drag source view with an effect inside
 */
public class DnDTransferableEffect implements Transferable {
    /**
     * Listed in DnDIHandlerPrjEngine.FLAVORS, which is how that handler advertises that it accepts
     * effect drops.
     */
    public static final DataFlavor EFFECT_FLAVOR = new DataFlavor(AdapterEffects.Effect.class);
    public static final DataFlavor[] FLAVORS = new DataFlavor[]{EFFECT_FLAVOR};
    private DnDView mDnDView;
    private AdapterEffects.Effect mEffect;

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(EFFECT_FLAVOR);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        return mEffect;
    }

    /**
     * Must be called before the drag starts. Otherwise both fields stay null, and the import would
     * hand null to setContent.
     */
    public void set(AdapterEffects.Effect effect, DnDView DnDView) {
        mEffect = effect;
        mDnDView = DnDView;
    }

    @Override
    public DnDView getDnDView() {
        return mDnDView;
    }
}
