/*
 * Handles drag-and-drop of background color schemes onto the calendar editor. The drop-target view
 * reports the section the item landed in through droppedInSection. importData then uses that
 * section to set whether the scheme applies to all pages or to one page, and hands the scheme to
 * the engine controller. Any failure is shown in an exception dialog, and the import returns
 * false.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.calendar.ui.task.editor.adapter.AdapterCalendarColorSchemes;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDTransferableBackground;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;

public class DnDIBackground extends ImportHandler implements ViewDragTargets.IDragTargets{

   private final AbsPrjEngineCtrl mPrjEngineController;

   /**
    * Only the background flavor is advertised, matching the single transferable type importData
    * accepts.
    */
   public static final DataFlavor[] FLAVORS = new DataFlavor[]{
         DnDTransferableBackground.BACKGROUND_FLAVOR
  };
   /**
    * The section from the last droppedInSection call. If none has been reported, the switch below
    * throws a NullPointerException, which the catch turns into an error dialog.
    */
   private ViewDragTargets.DropSection mDroppedSelection;

   public DnDIBackground(AbsPrjEngineCtrl engineCtrl) {
      mPrjEngineController = engineCtrl;
   }

   @Override
   public DataFlavor[] getSupportedDataFlavors() {
      return FLAVORS;
   }

   @Override
   public boolean importData(DragSource source, DropTarget target, Transferable transferable) {
      try {
         if (transferable instanceof DnDTransferableBackground) {
            AdapterCalendarColorSchemes.BackgroundColorScheme bg =
                  (AdapterCalendarColorSchemes.BackgroundColorScheme) transferable
                  .getTransferData(DnDTransferableBackground.BACKGROUND_FLAVOR);
            // Any other section leaves the scheme's for-all-pages flag as it was.
            switch (mDroppedSelection) {
               case BACKGROUND_FOR_ALL:
                  bg.setForAllPages(true);
                  break;
               case BACKGROUND_FOR_ONE:
                  bg.setForAllPages(false);
                  break;
            }
            // The controller's result decides whether the import counts as a success.
            return mPrjEngineController.setContent(bg);
         } else {
            // Other transferables throw here; the catch below shows the error, and false is
            // returned.
            throw new UnsupportedOperationException("unsupported transferable: " + transferable
                  .toString());
         }
      } catch (Exception e) {
         e.printStackTrace();
         // The dialog uses the engine controller's context.
         DefaultFutureManager.showExceptionDialog(mPrjEngineController.getController().getContext(), e, null, null,
               null);
      }
      return false;
   }

   @Override
   public void droppedInSection(ViewDragTargets.DropSection section) {
      // Stored for the next importData call.
      mDroppedSelection = section;
   }
}
