/*
 * Declares the view-file-list contract for standard Android views and the view types it can take.
 * The marker classes carry no members, so a view type is told apart by its class alone.
 */
package de.brilaro.android.filelistview;

import android.view.View;

import de.brilaro.android.core.ui.mvw.widgets.MVW_SlideListHorz;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;

/**
 * Binds the generic slots: regular, directory and loading-page views are plain View, image views
 * are ViewImage2 and video views are ViewVideo.
 */
public interface IViewFileList <VT extends IGenViewFileList.ViewType> extends IGenViewFileList<VT, View, View, View, ViewImage2, ViewVideo>
{

	/**
	 * This viewtype shows a horizontal list of items. the user can select one element.
	 */
	public abstract class ViewTypeSlideListHorz implements IGenViewFileList.ViewType
	{
		public static interface Listener
		{
			/**
			 * The previous selection is boxed, so it can be null, while the new selection is
			 * always a plain int.
			 */
			void onViewChanged(Integer selectd_old, int selected_new);

			void onViewClicked(View view, int entry);
		}

		/**
		 * Returns the listener it was given, matching the other register methods of these
		 * interfaces.
		 */
		public abstract Listener registerListener(Listener l);

		public abstract void unregisterListener();

		public abstract void clearListener();

		public abstract int getSelectedPosition();

		public abstract void setStrongFlingFriction();

		public abstract void selectSpecificChild(int position, boolean animated);

		public abstract boolean selectNextChild(boolean animated);

		public abstract boolean hasNextChild();

		public abstract boolean selectPreviousChild(boolean animated);

		public abstract boolean hasPreviousChild();

		/**
		 * Can be used to control descendant views, e.g. the ViewImage2
		 *
		 * @param layoutParams
		 */
		public abstract void setLayoutParamsChildren(MVW_SlideListHorz.LayoutParams layoutParams);
	}

	/**
	 * Empty marker type, like the three below it; code picks behaviour by checking which class a
	 * view type is.
	 */
	public class ViewTypeGridHorzFixedSize implements IGenViewFileList.ViewType
	{

	}

	public class ViewTypeGridVertFixedSize implements IGenViewFileList.ViewType
	{

	}

	public class ViewTypeScrollListHorz implements IGenViewFileList.ViewType
	{

	}

	public class ViewTypeExperienceVert implements IGenViewFileList.ViewType
	{

	}

}
