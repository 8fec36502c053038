/*
 * Configures the base touch engine for photoscreen projects so a view reset sizes the project by
 * its bleed rectangle but centres it on the middle of the cut rectangle.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch;

import android.content.Context;

import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;

public class PTE_CewePhotoscreen extends PTE_Cewe {

	public PTE_CewePhotoscreen(Context context, IGraphics idpwdg, int viewPortSize, float zoomMin, AreaHelper areaHelper, SnapController snapCon,
			ImagePreviewsCallbacks imageCallbacks) {
		super(context, idpwdg, viewPortSize, zoomMin, areaHelper, snapCon, imageCallbacks);
	}

	@Override
	protected float getPrjWidthToResetViewMatrix() {
		return getFullRectBleed().width();
	}
	
	@Override
	protected float getPrjHeightToResetViewMatrix() {
		return getFullRectBleed().height();
	}
	
	/**
	 * The animWidth and animHeight arguments are ignored; the centre comes from the cut rect even
	 * though the size comes from the bleed rect.
	 */
	@Override
	protected float getPrjLeftToResetViewMatrix(float animWidth) {
		return getFullRectCut().width() / 2.0f;
	}
	
	@Override
	protected float getPrjTopToResetViewMatrix(float animHeight) {
		return getFullRectCut().height() / 2.0f;
	}

}
