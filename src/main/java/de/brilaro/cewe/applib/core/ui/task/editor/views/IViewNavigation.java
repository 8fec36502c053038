/*
 * Declares the page navigation as a component that hands out its Android View and follows a
 * current GroupId. It reports paging, page swaps and page removals through ListenerNavBar and
 * takes a preview engine for page images. Visibility, drag-and-drop mode, layout participation and
 * per-group state updates are all driven from outside, through the show, hide, enable, set and
 * update calls.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.view.View;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * The page navigation of the editor (page strip or dots).
 */
public interface IViewNavigation {

	/**
	 * Told when the user pages.
	 */
	interface ListenerNavBar {
		void onPrev();

		void onNext();

		/**
		 * Unlike onPrev and onNext, the try methods return a boolean result to the navigation.
		 * Both take an animation flag and an auto-scroll flag.
		 */
		boolean trySwitchToNextSubgroup(boolean withAnim, boolean autoScroll);

		boolean trySwitchToPrevSubgroup(boolean withAnim, boolean autoScroll);

		void switchToMainSubgroup(boolean withAnim);

		void onGroupIndexChange(GroupId groupId);

		void onSwapGroup(GroupId g1, GroupId g2);

		void onRemoveGroup(GroupId g);
	}

	View getView();

	void destroy();

	void setListener(ListenerNavBar listener);

	void setOnTouchListener(View.OnTouchListener l);

	void setGroupId(GroupId grpId);

	RectF getViewRectOfNavElement(GroupId grpId);

	void setPreviewEngine(IGroupPreviewEngine previewEngine);

	void updateAllGroupStates();

	void enableDnDMode();

	void disableDnDMode();

	int getSolidHeight();

	void show();

	void hide();

	boolean isVisible();

	void setStartOfViewTools(int startOfViewTools);

	boolean getRespectInLayout();

	void updateGroupState(GroupId grpId);

	void setRespectInLayout(boolean respectInLayout);

	void setPageDotsVisible(boolean visible);

	void onGroupAdded(GroupId grpId);

	void onGroupRemoved(GroupId grpId);
}
