/*
 * Carries photo DTOs for a drag, together with the DnDView shown as the drag ghost. Each set
 * overload stores either one DTO or a list and clears the other field. isDataFlavorSupported
 * reports the multiple-picture flavor only while a list is held, and the single-picture flavor
 * always. getTransferData ignores the flavor it is asked for and returns the list if present,
 * otherwise the single DTO. DnDContext uses these flavor checks to choose among several drop
 * targets under the finger.
 */
package de.brilaro.android.core.ui.dnd;

import java.io.IOException;
import java.util.List;

import std.datasource.DTO;

public class DnDTransferableImage implements Transferable {
    private DTO mSinglePhoto;
    private List<DTO> mMultiplePhotos;
    /**
     * Empty marker classes whose distinct class names give the two flavors different type strings,
     * so DataFlavor.equals tells them apart.
     */
    private static class PictureFlavorTag{}
    private static class MultiplePicturesFlavorTag{}

    public static final DataFlavor PICTURE_FLAVOR = new DataFlavor(PictureFlavorTag.class);
    public static final DataFlavor MULTIPLE_PICTURE_FLAVOR = new DataFlavor(MultiplePicturesFlavorTag.class);

    @SuppressWarnings("unchecked")
    public static final DataFlavor[] PICTURE_FLAVORS = {PICTURE_FLAVOR, MULTIPLE_PICTURE_FLAVOR};
    private DnDView mDnD;

    /**
     * Sets a single photo to be transferred
     *
     * @param single
     * @param p_DnDView
     */
    public void set(DTO single, DnDView p_DnDView) {
        mSinglePhoto = single;
        mMultiplePhotos = null;
        mDnD = p_DnDView;
    }

    /**
     * Sets multiple photos to be transferred
     *
     * @param multiple
     * @param p_DnDView
     */
    public void set(List<DTO> multiple, DnDView p_DnDView) {
        mMultiplePhotos = multiple;
        mSinglePhoto = null;
        mDnD = p_DnDView;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (mMultiplePhotos != null) {
            return mMultiplePhotos;
        }
        return mSinglePhoto;
    }

    @SuppressWarnings("unchecked")
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return PICTURE_FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Example: after set(list, v) both flavors report true; after set(dto, v) only
        // PICTURE_FLAVOR does.
        if (flavor.equals(MULTIPLE_PICTURE_FLAVOR)) {
            return mMultiplePhotos != null;
        }
        return flavor.equals(PICTURE_FLAVOR);
    }

    @Override
    public DnDView getDnDView() {
        return mDnD;
    }
}
