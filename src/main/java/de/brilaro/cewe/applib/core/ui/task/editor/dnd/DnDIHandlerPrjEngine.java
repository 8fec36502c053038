/*
 * Routes dropped pictures, videos, effects, font settings, areas and design texts to the project
 * engine controller. importData first clears the engine's content section, then picks a branch by
 * the runtime type of the transferable. Pictures and videos are wrapped with their flavor, area
 * drags become a swap by object id, and the rest go straight to setContent. The controller's
 * boolean answer is the import result, and any exception is shown to the user and yields false.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.dnd.DnDTransferableVideo;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.analytics.actions.EditorAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;

import std.datasource.DTO;

public class DnDIHandlerPrjEngine extends ImportHandler {
    /**
     * The six flavors here match the six instanceof branches in importData. A transferable of any
     * other type reaches the final else and throws UnsupportedOperationException.
     */
    public static final DataFlavor[] FLAVORS = new DataFlavor[]{DnDTransferableImage.PICTURE_FLAVOR,
            DnDTransferableVideo.VIDEO_FLAVOR, DnDTransferableEffect.EFFECT_FLAVOR,
            DnDTransferableFontSettings.FONTSETTINGS_FLAVOR, DnDTransferableArea.AREA_FLAVOR,
            DnDTransferableText.TEXT_FLAVOR};
    private final AbsPrjEngineCtrl mPrjEngineController;

    public DnDIHandlerPrjEngine(AbsPrjEngineCtrl prjEngineController) {
        mPrjEngineController = prjEngineController;
    }

    @Override
    public DataFlavor[] getSupportedDataFlavors() {
        return FLAVORS;
    }

    @Override
    public boolean importData(DragSource source, DropTarget target, Transferable transferable) {
        try {
            // Cleared on every import, unlike the section-aware layout handler, so these drops
            // always go in with no content section set.
            mPrjEngineController.getEngineEdit().setContentSection(null);
            if (transferable instanceof DnDTransferableImage) {
                // The DTO is paired with PICTURE_FLAVOR so the controller gets both the data and
                // its kind. A payload that is not a DTO throws ClassCastException, which is caught
                // below.
                return mPrjEngineController.setContent(new IProjectEditEngine.VirtualDataObjectWithType((DTO) transferable.getTransferData(
                        DnDTransferableImage.PICTURE_FLAVOR), DnDTransferableImage.PICTURE_FLAVOR));
            } else if (transferable instanceof DnDTransferableFontSettings) {
                return mPrjEngineController.setContent(transferable.getTransferData(DnDTransferableFontSettings.FONTSETTINGS_FLAVOR));
            } else if (transferable instanceof DnDTransferableEffect) {
                return mPrjEngineController.setContent(transferable.getTransferData(DnDTransferableEffect.EFFECT_FLAVOR));
            } else if (transferable instanceof DnDTransferableArea) {
                // The area transferable carries an object id string, and PHOTO_SWAP_LONGPRESS is
                // the editor action passed along with the swap.
                return mPrjEngineController.swapAreaOrContent((String) transferable.getTransferData(DnDTransferableArea.AREA_FLAVOR), EditorAction.PHOTO_SWAP_LONGPRESS);
            } else if (transferable instanceof DnDTransferableVideo) {
                return mPrjEngineController.setContent(new IProjectEditEngine.VirtualDataObjectWithType((DTO) transferable.getTransferData(
                        DnDTransferableVideo.VIDEO_FLAVOR), DnDTransferableVideo.VIDEO_FLAVOR));
            } else if (transferable instanceof DnDTransferableText) {
                return mPrjEngineController.setContent(transferable.getTransferData(DnDTransferableText.TEXT_FLAVOR));
            } else {
                throw new UnsupportedOperationException("unsupported transferable: " + transferable.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            DefaultFutureManager.showExceptionDialog(mPrjEngineController.getController().getContext(), e, null, null, null);
            return false;
        }
    }
}
