/*
 * Configures the base touch engine for posters so a view reset fits and centres the cut rectangle,
 * building the engine on AndroidGraphics.getInstance() instead of a passed IGraphics.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.wdg.android.AndroidGraphics;

public class PTE_CewePoster extends PTE_Cewe {

    public PTE_CewePoster(Context context, int viewPortSize, float zoomMin, AreaHelper areaHelper, SnapController snapCon, ImagePreviewsCallbacks imageCallbacks) {
        super(context, AndroidGraphics.getInstance(), viewPortSize, zoomMin, areaHelper, snapCon, imageCallbacks);
    }

    @Override
    protected float getPrjWidthToResetViewMatrix() {
        return getFullRectCut().width();
    }

    @Override
    protected float getPrjHeightToResetViewMatrix() {
        return getFullRectCut().height();
    }

    /**
     * The argument-free overloads give half the cut width and height, so the reset centres on the
     * cut rect's middle; the overriding variants ignore their argument and delegate here.
     */
    protected float getPrjLeftToResetViewMatrix() {
        return getPrjWidthToResetViewMatrix() / 2.0f;
    }

    @Override
    protected float getPrjLeftToResetViewMatrix(float value) {
        return getPrjLeftToResetViewMatrix();
    }

    protected float getPrjTopToResetViewMatrix() {
        return getPrjHeightToResetViewMatrix() / 2.0f;
    }

    @Override
    protected float getPrjTopToResetViewMatrix(float value) {
        return getPrjTopToResetViewMatrix();
    }

}
