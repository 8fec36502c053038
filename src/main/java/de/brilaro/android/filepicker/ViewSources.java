/*
 * Presents the available sources in one scrolling widget, either a centered vertical grid or a
 * horizontal list, chosen by the view type at construction, and turns a click on an item into an
 * open-source callback. Items appear only after setUpSourceAdapter, which attaches a SourceAdapter
 * over the SourceManager along with a MCSHFileSelection children-state handler that tracks the
 * given file selection. Every method shares the scroll-list field. destroyView and onViewRemove
 * release the adapter when it is Destroyable, and only onViewRemove also detaches it.
 */
package de.brilaro.android.filepicker;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListHorz;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.ArrayList;
import java.util.List;

import std.Destroyable;
import std.Optional;

public class ViewSources extends LayoutFrame implements IViewSources {
    /**
     * Assigned in the constructor for the CenteredGrid and ScrollListHorz types; FlattenOut throws
     * before any method could use it.
     */
    private MVW_BasicScrollList<Adapter> mViewScrollList;
    private FilePickerViewSources.OnOpenSourceListener mOnOpenSourceListener;
    /**
     * Children-state handler bound to the current adapter; it is replaced on each
     * setUpSourceAdapter call and unregistered in onViewRemove.
     */
    private MCSHFileSelection mMCSHFileSelection;

    public ViewSources(Context context, FilePickerSettings.ViewTypeRoot viewType) {
        super(context);
        switch (viewType.getType()) {
            case CenteredGrid: {
                MVW_GridVertFixedSize grid = new MVW_GridVertFixedSize(context);
                int minDesiredWidth = UIProperties.dipToPix(155.0F, 100.0F);
                int columnCount = 3;
                // The grid gets a lower size of 80 percent of the desired width, truncated to int,
                // and the desired width itself, in three columns; for example, 200 pixels gives
                // 160 and 200.
                grid.setDesiredSizeAndColumnCount((int) (minDesiredWidth * 0.8), minDesiredWidth, columnCount);
                int padding = UIProperties.dipToPix(50.0F, 50.0F, 15.0F);
                grid.setPaddingBetweenChildreen(padding);
                grid.getModview().setNumberOfViewsToKeepInRecycler(100);
                int paddingLayout = UIProperties.GetPadding();
                grid.setPaddingLayout(paddingLayout, paddingLayout, paddingLayout, paddingLayout);
                mViewScrollList = grid;
                // Centers the grid inside this frame, since the grid is added with wrap-content
                // height.
                setGravity(Gravity.CENTER);
                addView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                        .WRAP_CONTENT));
                break;
            }
            case ScrollListHorz: {
                MVW_ScrollListHorz list = new MVW_ScrollListHorz(context);
                list.setBackgroundColor(context.getResources().getColor(R.color.filepicker_background_color));
                int padding = UIProperties.dipToPix(1.0F);
                list.setPaddingBetweenChildreen(padding);
                list.setGravity(Gravity.FILL_VERTICAL | Gravity.FILL_HORIZONTAL);
                mViewScrollList = list;
                addView(mViewScrollList.getThis(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            }
            case FlattenOut: {
                // Throws before the click listener is registered, so this view type cannot be
                // constructed.
                throw new NotYetImplementedException();
            }
        }
        // Registered once for the widget's lifetime and reads the adapter at click time, so it
        // follows any adapter replaced by setUpSourceAdapter. Any failure is caught and shown in
        // an error dialog instead of propagating, including a cast error when the adapter is not a
        // SourceAdapter.
        mViewScrollList.getClickedHandler().registerListner((v, idx) -> {
            try {
                ISourceManager.ISource source = ((SourceAdapter) mViewScrollList
                        .getAdapter()).getItem(idx);
                if (mOnOpenSourceListener != null)
                    mOnOpenSourceListener.onOpenSource(source, source.getRootDirectory());
            } catch (Throwable t) {
                Dlg.fixShowError(getContext(), t, Optional.some(new DefaultSourceNameProvider()));
            }
        });
        mViewScrollList.setChildrenClickable(true);

    }


    @Override
    public List<Adapter> getAdapters() {
        // Returns null, not an empty list, when no widget or adapter is present; otherwise it
        // returns a one-element list.
        if (mViewScrollList != null) {
            if (mViewScrollList.getAdapter() != null) {
                ArrayList<Adapter> adapter = new ArrayList<Adapter>();
                adapter.add(mViewScrollList.getAdapter());
                return adapter;
            }
        }
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public MVW_BasicScrollList getScrollList() {
        return mViewScrollList;
    }

    @Override
    public void setGrayoutOfflineSources(boolean grayoutOfflineSources) {
        Adapter adapter = mViewScrollList.getAdapter();
        // Before setUpSourceAdapter the adapter is null and fails this check, so the flag is
        // dropped rather than stored for later.
        if (adapter instanceof SourceAdapter) {
            ((SourceAdapter) adapter).setGrayoutOfflineSources(grayoutOfflineSources);
        }
    }

    @Override
    public void setOnOpenSourceListener(FilePickerViewSources.OnOpenSourceListener listener) {
        mOnOpenSourceListener = listener;
    }

    @Override
    public void setPaddingLayout(int left, int top, int right, int bottom) {
        mViewScrollList.setPaddingLayout(left, top, right, bottom);
    }

    @Override
    public void destroyView() {
        // Releases the adapter but leaves it attached to the widget; onViewRemove is the variant
        // that also detaches it.
        if (mViewScrollList.getAdapter() != null && mViewScrollList.getAdapter() instanceof Destroyable)
            ((Destroyable) mViewScrollList.getAdapter()).destroy();
        // Clears the scroll-container flag on both the inner widget and this frame, which the
        // window consults when resizing for an input method.
        mViewScrollList.getThis().setScrollContainer(false);
        this.setScrollContainer(false);
    }

    @Override
    public void onViewRemove() {
        if (mViewScrollList.getAdapter() != null && mViewScrollList.getAdapter() instanceof Destroyable)
            ((Destroyable) mViewScrollList.getAdapter()).destroy();

        mViewScrollList.setAdapter(null);
        // The handler is only unregistered here, not destroyed or nulled; a later
        // setUpSourceAdapter removes and destroys it.
        mViewScrollList.getModview().removeChildrenStateHandler(mMCSHFileSelection);
    }

    @Override
    public void setUpSourceAdapter(ContextProvider cp, IFileSelection fileSelection) {
        SourceAdapter adapter = new SourceAdapter(cp, SourceManager.get());

        // Any earlier handler is unregistered and destroyed first, so repeated setup never leaves
        // two handlers attached to one widget.
        if (mMCSHFileSelection != null) {
            mViewScrollList.getModview().removeChildrenStateHandler(mMCSHFileSelection);
            mMCSHFileSelection.destroy();
            mMCSHFileSelection = null;
        }
        // The new handler receives the same adapter instance that is attached below, so both work
        // on one data set.
        mMCSHFileSelection = new MCSHFileSelection(mViewScrollList.getModview(), adapter, fileSelection);
        mViewScrollList.getModview().addChildrenStateHandler(mMCSHFileSelection);
        mViewScrollList.setAdapter(adapter);
    }

}
