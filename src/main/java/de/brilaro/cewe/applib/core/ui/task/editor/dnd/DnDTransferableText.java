/*
 * Carries a design-style Text and a drag view built in the constructor, so unlike the other
 * transferables here it needs no separate set call. DnDIHandlerPrjEngine recognises this type and
 * passes the Text straight to setContent.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import android.content.Context;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDView;
import de.brilaro.android.core.ui.dnd.DnDViewSimple;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.android.core.ui.dnd.UnsupportedFlavorException;
import de.brilaro.cewe.resources.designstyle.V2.model.Text;

import java.io.IOException;

public class DnDTransferableText implements Transferable {
    static final DataFlavor TEXT_FLAVOR = new DataFlavor(Text.class);
    Text mText;
    DnDView mDnDView;

    public DnDTransferableText(Context context, Text text, DnDAbleView hotspotView) {
        mText = text;
        // Wraps the hotspot view in a DnDViewSimple using the given context, and getDnDView
        // returns that wrapper.
        mDnDView = new DnDViewSimple(context, hotspotView);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // Builds a fresh one-element array on each call instead of using a shared static array.
        return new DataFlavor[]{TEXT_FLAVOR};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(TEXT_FLAVOR);
    }

    @Override
    public Text getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        return mText;
    }

    @Override
    public DnDView getDnDView() {
        return mDnDView;
    }
}
