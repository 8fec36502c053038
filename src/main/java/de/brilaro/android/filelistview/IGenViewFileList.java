package de.brilaro.android.filelistview;

import android.view.View;

import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;

import std.Destroyable;

/**
 * A list view over file entries, typed by its layout kind and the view classes produced for each
 * entry kind.
 */
public interface IGenViewFileList<VT extends IGenViewFileList.ViewType, RegularView extends View, DirectoryView extends View, LoadingPageView extends View, ImageView extends View, VideoView extends View>
        extends Destroyable
{
	/**
	 * Marker type that selects the layout; it has no members.
	 */
	public static interface ViewType
	{

	}

	public View getView();

	public void addOnScrollChangedListener(MVW_BasicScrollList.ScrollChangedListener l);

	public void removeScrollChangedListener(MVW_BasicScrollList.ScrollChangedListener l);

	public void clearScrollChangedListeners();

	/**
	 * Scrolls the view to the given position. The Position is related to the underlying viewgetter.
	 *
	 * @param entriesFirst the first element on the viewport
	 * @param entriesTotal the number of elements in the viewport
	 */
	public void scrollTo(final int entriesFirst, final int entriesTotal);

	/**
	 * Returns the layout kind this view was created with.
	 */
	public VT getViewType();

	public void unregisterListener(IDataSourceViewGetter.OnViewCreatedListener<RegularView, DirectoryView, LoadingPageView, ImageView, VideoView> l);

	public IDataSourceViewGetter.OnViewCreatedListener<RegularView, DirectoryView, LoadingPageView, ImageView, VideoView> registerListener(IDataSourceViewGetter.OnViewCreatedListener<RegularView, DirectoryView, LoadingPageView, ImageView, VideoView> l);

	public void clearListener();
}
