/*
 * Extends the shared engine contract with touch. onTouch takes each MotionEvent and returns a
 * boolean. Outcomes go out through two listeners: one for marking, selection and taps beside the
 * project, one for the start, change and end of zoom and pan. It also exposes the selected and
 * marked objects, typed as ObjType and by id, as well as viewport, padding and scale queries and a
 * normal or drag-and-drop touch mode.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

import android.view.MotionEvent;

import com.brilaro.wdg.IMatrix;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.wdyppm.v1.Area;

/**
 * Turns touches on the project view into selection, marking, zoom and pan.
 */
public interface IProjectTouchEngine<ObjType, PrjGrpId> extends IAbsProjectEngineTask<PrjGrpId> {

	/**
	 * Told about selection and marking by touch.
	 */
	interface ListenerTouchEngine {
		void onMark(String idArea);

		void onRemMark(String idArea);

		void onClickLeftOfPrj();

		void onClickRightOfPrj();

		void onClickSelected(String idSel);

		void onSelect(String idArea);

		void onRemSelect(String idArea);
	}

	/**
	 * Told about zoom and pan of the view.
	 */
	interface ListenerViewMatrix {
		void onViewMatrixStart();

		void onViewMatrixChanged(IMatrix matrix);

		void onViewMatrixEnd();
	}

	void setListenerTouchEngine(ListenerTouchEngine listener);

	void setListenerViewMatrix(ListenerViewMatrix listener);

	boolean onTouch(MotionEvent motionEvent);

	void resetViewMatrix(boolean animated);

	void resetViewMatrix(boolean animated, boolean dispatchOnlyToGestureListener);

	/**
	 * Besides the animation flag, this overload takes an object of ObjType and a boxed Float for
	 * the background pan, which can therefore be null.
	 */
	void resetViewMatrix(boolean animated, ObjType area, Float panBackground);

	int getViewportWidth();

	int getViewportHeight();

	void setTouchModeNormal();

	/**
	 * Drag-and-drop mode is entered with an ISelectionFilter and left through setTouchModeNormal;
	 * isTouchModeDnD reports which mode is active.
	 */
	void setTouchModeDnD(ISelectionFilter filter);

	boolean isTouchModeDnD();

	ObjType getObjSelected();

	String getObjSelectedId();

	ObjType getObjMarked();

	String getObjMarkedId();

	String getObjMarkedLastId();

	void remMark();

	float getLastXView();

	float getLastYView();

	void setPadding(float left, float top, float right, float bottom);

	float getFullViewportScale(boolean considerPadding);

	Area getSwapArea();

	void addAreaInfo(Area area, IAreaInfoProvider.IAreaInfo info);

	void remAreaInfo(String areaId);

	void clearAreaInfos();
}
