/*
 * Touch handling for the calendar editor that changes only the vertical part of the view-matrix
 * reset, leaving width and left to the base class.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.touch;

import android.content.Context;

import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;

public class PTE_CeweCalendar extends PTE_Cewe {

    public PTE_CeweCalendar(Context ctx, IGraphics graphics, int lvl, float calibrateDpaccordingToRealWorldMM, AreaHelper areaHelper, SnapController snapController,
            ImagePreviewsCallbacks imgPrevClbks) {
        super(ctx, graphics, lvl, calibrateDpaccordingToRealWorldMM, areaHelper, snapController, imgPrevClbks);
    }

    @Override
    protected float getPrjTopToResetViewMatrix(float newPrjH) {
        // With a cut height of 210 this gives a top of 100, and the height below gives 231, which
        // is 10% extra room.
        return  getFullRectCut().height()/2.1f;
    }

    @Override
    protected float getPrjHeightToResetViewMatrix() {
        return  getFullRectCut().height()*1.1f;
    }

}
