/*
 * Import handler that accepts only background transferables. It hands the dropped background to
 * the project engine controller, together with the drop section last reported by ViewDragTargets.
 * droppedInSection must be called before importData for the drop to use the right section;
 * otherwise the previous section, or null, is used. An exception raised while importing is printed
 * and shown in a dialog, and the drop reports failure.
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

public class DnDIHandlerBackgrounds extends ImportHandler implements ViewDragTargets.IDragTargets
{
    // ------------------------------------------------------------------------
    private final AbsPrjEngineCtrl  mPrjEngineController;
    /**
     * The only flavor offered, so the framework routes only background drags here.
     */
    public static final DataFlavor[]     FLAVORS = {DnDTransferableBackground.BACKGROUND_FLAVOR};

    /**
     * Set by droppedInSection and read by the next importData.
     */
    private ViewDragTargets.DropSection mDropSection;

    // ------------------------------------------------------------------------
    public DnDIHandlerBackgrounds(AbsPrjEngineCtrl pPrjEngineController)
    {
        mPrjEngineController = pPrjEngineController;
    }

    // ------------------------------------------------------------------------
    @Override
    public DataFlavor[] getSupportedDataFlavors()
    {
        return (FLAVORS);
    }

    // ------------------------------------------------------------------------
    @Override
    public boolean importData(DragSource source, DropTarget target, Transferable t)
    {
        boolean result = false;

        try
        {
            if(t instanceof DnDTransferableBackground)
            {
                // The result is whatever setContent reports for this background and section.
                result = mPrjEngineController.setContent(t.getTransferData(DnDTransferableBackground.BACKGROUND_FLAVOR), mDropSection);
            }
            else
            {
                // Any other kind of transferable is rejected with an assertion failure.
                throw new Assert.AssertionFailedError("Expecting backgrounds here!");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();

            // The dialog uses the context of the controller's own controller. result stays false
            // because the assignment never completed.
            DefaultFutureManager.showExceptionDialog(mPrjEngineController.getController().getContext(), e, null, null, null);
        }

        return (result);
    }

    // ------------------------------------------------------------------------
    @Override
    public void droppedInSection(ViewDragTargets.DropSection pSection)
    {
        mDropSection = pSection;
    }

}
