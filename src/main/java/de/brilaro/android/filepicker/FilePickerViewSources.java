/*
 * Adapts a view of data sources to the picker view interface used by ImplFilePickerBasic, showing
 * sources rather than the files of a location. The constructor picks the concrete sources view
 * from the root view type, and most calls are delegated to it. load rebuilds the source adapter
 * and reports no id and no location name to the registered listeners. Navigation calls return
 * empty results. File-level settings such as click listeners, mime filters and bitmap providers
 * are accepted with no effect.
 */
package de.brilaro.android.filepicker;

import android.view.View;
import android.widget.Adapter;

import androidx.annotation.Nullable;

import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.views.IBitmapInfoProvider;

import java.util.List;

import std.Destroyable;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

class FilePickerViewSources implements ImplFilePickerBasic.IFilePickerView {
    private final ContextProvider mContextProvider;
    private final IFileSelection mSelection;
    private IViewSources mViewSources;
    private IFilePicker.OnChangeIdListener mOnChangeIdListener;
    private IFilePicker.OnChangeLocNameListener mOnChangeLocNameListener;

    FilePickerViewSources(ContextProvider c, FilePickerSettings.ViewTypeRoot vtr, final IFileSelection mSelection) {
        // Only the CenteredGrid root type selects the merged local and online view, which receives
        // just the context; every other root type gets a ViewSources that also receives the
        // settings object.
        if (vtr.getType().equals(FilePickerSettings.ViewTypeRoot.ViewType.CenteredGrid)) {
            mViewSources = new ViewSourcesLocalOnlineMerged(c.getContext());
        }else{
            mViewSources = new ViewSources(c.getContext(), vtr);
        }
        mContextProvider = c;
        this.mSelection = mSelection;
    }

    @Override
    public void destroy() {
        mViewSources.destroyView();
    }

    @Override
    public View getView() {
        return mViewSources.getView();
    }


    @Override
    public void notifyDataSetInvalidated() {
        // Every adapter returned must be an MVAbsAdapter, or the cast throws. Unlike load, this
        // has no null check, so getAdapters must return a list when this is called.
        for (Adapter adapter : mViewSources.getAdapters()) {
            ((MVAbsAdapter) adapter).notifyDataSetInvalidated();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        for (Adapter adapter : mViewSources.getAdapters()) {
            ((MVAbsAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Completes at once with no value, since there is no current location to leave (see
     * getCurrentLocation).
     */
    @Override
    public Task<None> goUp() {
        return Task.create(Result.none());
    }

    @Override
    public Optional<Id> getCurrentLocation() {
        return Optional.none();
    }

    @Override
    public MVW_BasicScrollList getScrollListForDnD() {
        return mViewSources.getScrollList();
    }

    @Override
    public Optional<IFilePicker.LocationSettings> getLocation() {
        return Optional.none();
    }

    @Override
    public void clearErrorQueue() {

    }

    @Override
    public void setSelectionStartMode(IFilePicker.SelectionStartMode mode) {
        // not used
    }

    @Override
    public void setCustomRootId(@Nullable Id id) {
    }

    @Override
    public void setContentPadding(int left, int top, int right, int bottom) {
        mViewSources.setPaddingLayout(left, top, right, bottom);
    }

    /**
     * Must run on the main thread. Old adapters that implement Destroyable are destroyed before
     * the new source adapter is set up, so repeated loads release the previous ones. The location
     * argument is not read.
     */
    @Override
    public Task<View> load(IFilePicker.LocationSettings loc) {
        Exec.assertMainThread();
        if (mViewSources.getAdapters() != null) {
            for (Adapter adapter : mViewSources.getAdapters()) {
                if(adapter instanceof Destroyable) ((Destroyable) adapter).destroy();
            }
        }
        mViewSources.setUpSourceAdapter(mContextProvider, mSelection);
        // The id listener is called with null and an empty Optional, and the name listener with an
        // empty name, because this view holds no location id or name.
        if (mOnChangeIdListener != null) {
            mOnChangeIdListener.onHasChangedId(null, Optional.none());
        }
        if (mOnChangeLocNameListener != null) {
            mOnChangeLocNameListener.onHasChangedLocName(Optional.none());
        }
        // The returned task is created already holding the view, and no loading happens in the
        // background.
        return Task.create(Result.ok(getView()));

    }

    @Override
    public void addBitmapInfoProvider(List<IBitmapInfoProvider> providers) {

    }

    @Override
    public void setOnClickListener(IFilePicker.OnClickListener listener) {

    }

    @Override
    public void setDoubleClickListener(IFilePicker.OnDoubleClickListener listener) {

    }

    @Override
    public void setLongPressListener(IFilePicker.OnLongPressListener listener) {

    }

    @Override
    public void setOnHasFilesChangedListener(IFilePicker.OnHasFilesChangedListener listener) {

    }

    @Override
    public void setFilterMimeType(DTMimeType.MimeType.Filter filter) {

    }

    @Override
    public void setOnChangeIdListener(IFilePicker.OnChangeIdListener listener) {
        mOnChangeIdListener = listener;
    }

    @Override
    public void setOnChangeLocNameListener(IFilePicker.OnChangeLocNameListener listener) {
        mOnChangeLocNameListener = listener;
    }

    @Override
    public void useSourcePrefixForLocName(boolean useSourcePrefixForLocName) {

    }

    void setOnOpenSourceListener(OnOpenSourceListener onOpenSourceListener) {
        mViewSources.setOnOpenSourceListener(onOpenSourceListener);
    }

    @Override
    public void onViewRemove() {
        mViewSources.onViewRemove();
    }

    @Override
    public void setOnGoUpListener(ImplFilePickerBasic.IFilePickerView.OnGoUpListener listener) {

    }

    /**
     * Callback that receives the chosen source and the root id to open inside it; it is registered
     * through setOnOpenSourceListener and passed on to the sources view.
     */
    interface OnOpenSourceListener {
        void onOpenSource(ISourceManager.ISource source, Id rootId);
    }

    void setGrayoutOfflineSources(final boolean grayoutViewOfflineSources) {
        mViewSources.setGrayoutOfflineSources(grayoutViewOfflineSources);
    }
}
