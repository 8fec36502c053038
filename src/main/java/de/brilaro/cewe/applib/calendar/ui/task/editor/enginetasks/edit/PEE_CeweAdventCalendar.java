/*
 * Changes the background of an advent calendar project through its model editor. The current
 * background id comes from the model editor no matter which selection is shown. A chosen
 * background is applied by passing its URI to the model editor's production background inside a
 * task submitted to GCD. The caller gets back a future holding the list of strings that call
 * returns. The background provider is looked up once, when the object is built.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.edit;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.resources.BackgroundProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;

import java.util.List;

public class PEE_CeweAdventCalendar extends PEE_Cewe {
	private AdventCalendarEditor   mModelEditor;
	private BackgroundProvider     mBackgroundProvider;

	public PEE_CeweAdventCalendar(UIController ctrl, ImageController imageController, int id, float scale,
								  AreaHelper areaHelper, AdventCalendarEditor modelEditor, SnapController snapCtrl,
								  ImagePreviewsCallbacks cbImgPreviews) {
		super(ctrl, ctrl.getGraphicsForEngines(), imageController, id, scale, areaHelper, snapCtrl, cbImgPreviews);
		mModelEditor = modelEditor;
		mBackgroundProvider = ctrl.getCEWE().getModule(CWMResources.class).getFactory().getBackgroundProvider();
	}

	@Override
	protected String getCurrentBackgroundId(RectF selectionRectHint) {
		// The selection hint is ignored, because the whole calendar has a single background id in
		// the model editor.
		return mModelEditor.getBackgroundId();
	}

	@Override
	protected ListenableFuture<List<String>> setBackground(Object backgroundObj, RectF selectionRect) {
		// The cast runs inside the submitted task rather than in this method, so backgroundObj
		// must be an AbsAdapterBackgrounds.IBackground by the time the task runs.
		return GCD.submit("setBackground", () -> mModelEditor.setProductionBackground(((AbsAdapterBackgrounds.IBackground)backgroundObj).getUri()));
	}
}
