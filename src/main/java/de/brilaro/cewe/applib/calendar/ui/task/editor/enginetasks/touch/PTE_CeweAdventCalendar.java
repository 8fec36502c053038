/*
 * Touch handling for the advent calendar editor that fixes the size and position used when the
 * view matrix is reset: width and height come from the bleed rectangle, while left and top are
 * half the cut rectangle's width and height, ignoring the new size passed in. It always uses the
 * AndroidGraphics singleton.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.touch;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.wdg.android.AndroidGraphics;

public class PTE_CeweAdventCalendar extends PTE_Cewe {

    public PTE_CeweAdventCalendar(Context ctx, int lvl, float calibrateDpaccordingToRealWorldMM, AreaHelper areaHelper, SnapController snapController, ImagePreviewsCallbacks imgPrevClbks) {
        super(ctx, AndroidGraphics.getInstance(), lvl, calibrateDpaccordingToRealWorldMM, areaHelper, snapController, imgPrevClbks);
    }

    @Override
    protected float getPrjWidthToResetViewMatrix() {
        return getFullRectBleed().width();
    }

    @Override
    protected float getPrjHeightToResetViewMatrix() {
        return getFullRectBleed().height();
    }

    @Override
    protected float getPrjLeftToResetViewMatrix(float newPrjW) {
        // For a cut rect 300 wide this returns 150, whatever newPrjW is.
        return getFullRectCut().width() / 2.0f;
    }

    @Override
    protected float getPrjTopToResetViewMatrix(float newPrjH) {
        return getFullRectCut().height() / 2.0f;
    }
}
