/*
 * Imports dragged layout templates into the project editor. droppedInSection records the drop
 * section the pointer ended in, and importData later passes the template from a
 * DnDTransferableLayout, together with that section, to the controller's setContent. Both calls
 * share mDropSection, so the section must be reported before the import for it to count.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.core.lang.Assert;

public class DnDIHandlerLayouts extends ImportHandler implements ViewDragTargets.IDragTargets {
    public static final DataFlavor[] FLAVORS = new DataFlavor[]{DnDTransferableLayout.LAYOUT_FLAVOR};
    private final AbsPrjEngineCtrl mPrjEngineController;
    /**
     * Null until the first droppedInSection call and not cleared after an import, so a later drop
     * with no new section report reuses the previous one.
     */
    private ViewDragTargets.DropSection mDropSection;

    public DnDIHandlerLayouts(AbsPrjEngineCtrl prjEngineController) {
        mPrjEngineController = prjEngineController;
    }

    @Override
    public DataFlavor[] getSupportedDataFlavors() {
        return FLAVORS;
    }

    @Override
    public boolean importData(DragSource dragSource, DropTarget dropTarget, Transferable transferable) {
        try {
            if (transferable instanceof DnDTransferableLayout) {
                return mPrjEngineController.setContent(transferable.getTransferData(DnDTransferableLayout.LAYOUT_FLAVOR), mDropSection);
            } else {
                throw new Assert.AssertionFailedError("Expecting layouts here!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are logged, shown in a dialog through the controller's context and reported
            // as a failed import.
            DefaultFutureManager.showExceptionDialog(mPrjEngineController.getController().getContext(), e, null, null, null);
            return false;
        }
    }

    @Override
    public void droppedInSection(ViewDragTargets.DropSection dropSection) {
        mDropSection = dropSection;
    }
}
