/*
 * Shows local sources in a GridView and online sources in a ListView, both inflated from one
 * layout resource, each backed by its own adapter over the SM source manager. setUpSourceAdapter
 * attaches both adapters and one click listener per widget. Each listener casts its own widget's
 * adapter, looks up the clicked source and forwards it with its root directory to the shared
 * open-source listener. It exposes no MVW scroll list, ignores the gray-out flag and pads the
 * frame itself.
 */
package de.brilaro.android.filepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import std.Destroyable;
import std.Optional;

/**
 * View that contains local and online sources separated from each other
 */
public class ViewSourcesLocalOnlineSeperated extends LayoutFrame implements IViewSources {

    /**
     * Looked up by id in init; destroyView and setUpSourceAdapter use both widgets without null
     * checks, so the layout must contain a GridView offlineSources and a ListView onlineSources.
     */
    private GridView viewLocalSources;
    private ListView viewOnlineSources;
    private FilePickerViewSources.OnOpenSourceListener mOnOpenSourceListener;

    private LinearLayout mainLayout;
    private MVW_BasicScrollList<Adapter> mViewScrollListLocalSources;

    public ViewSourcesLocalOnlineSeperated(Context context) {
        super(context);
        init(context);
    }

    public ViewSourcesLocalOnlineSeperated(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewSourcesLocalOnlineSeperated(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflated with no parent, so the root's XML layout params are ignored, and the explicit
        // MATCH_PARENT params on addView decide its size.
        mainLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.viewsourcelocalonline, null);
        addView(mainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .MATCH_PARENT));
        viewLocalSources = (GridView) mainLayout.findViewById(R.id.offlineSources);
        viewOnlineSources = (ListView) mainLayout.findViewById(R.id.onlineSources);
    }

    @Override
    public List<Adapter> getAdapters() {
        // The online adapter comes first, then the local one, and either is left out while unset;
        // the result is empty before setUpSourceAdapter and never null.
        ArrayList<Adapter> result = new ArrayList<Adapter>();
        if (viewOnlineSources != null && viewOnlineSources.getAdapter() != null) {
            result.add(viewOnlineSources.getAdapter());
        }
        if (viewLocalSources != null && viewLocalSources.getAdapter() != null) {
            result.add(viewLocalSources.getAdapter());
        }
        return result;
    }

    @Override
    public View getView() {
        return this;
    }

    @Nullable
    @Override
    public MVW_BasicScrollList getScrollList() {
        return null;
    }

    @Override
    public void setGrayoutOfflineSources(boolean grayoutOfflineSources) {

    }

    @Override
    public void setOnOpenSourceListener(FilePickerViewSources.OnOpenSourceListener listener) {
        mOnOpenSourceListener = listener;
    }

    @Override
    public void setPaddingLayout(int left, int top, int right, int bottom) {
        // Pads this frame, not either inner widget, so both lists move inward together.
        setPadding(left, top, right, bottom);
    }

    @Override
    public void destroyView() {
        // Destroys each adapter that implements Destroyable; both stay attached to their widgets
        // afterwards.
        if (viewOnlineSources.getAdapter() != null && viewOnlineSources.getAdapter() instanceof Destroyable)
            ((Destroyable) viewOnlineSources.getAdapter()).destroy();
        if (viewLocalSources.getAdapter() != null && viewLocalSources.getAdapter() instanceof Destroyable)
            ((Destroyable) viewLocalSources.getAdapter()).destroy();
    }

    @Override
    public void onViewRemove() {
        destroyView();
    }

    @Override
    public void setUpSourceAdapter(ContextProvider cp, IFileSelection fileSelection) {
        // Only the online adapter receives the ContextProvider. Repeating this call replaces both
        // adapters without destroying the old ones.
        viewLocalSources.setAdapter(new SourceAdapterLocal(SM.get()));
        viewOnlineSources.setAdapter(new SourceAdapterOnline(cp, SM.get()));
        viewLocalSources.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                try {
                    SourceAdapterLocal sourceAdapterLocal = (SourceAdapterLocal) viewLocalSources.getAdapter();
                    ISourceManager.ISource source = sourceAdapterLocal.getItem(position);
                    // Opens only when a listener is set and the grid's row id equals the source's
                    // getResIdName value; otherwise the click is ignored.
                    if (mOnOpenSourceListener != null && source.getResIdName() == id) {
                        mOnOpenSourceListener.onOpenSource(source, source.getRootDirectory());
                    }
                } catch (Throwable t) {
                    // Errors from the cast, the lookup or the listener are shown in a dialog
                    // instead of reaching the grid's click dispatch.
                    Dlg.fixShowError(getContext(), t, Optional.some(new DefaultSourceNameProvider()));
                }
            }
        });
        viewOnlineSources.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                try {
                    SourceAdapterOnline sourceAdapterOnline = (SourceAdapterOnline) viewOnlineSources.getAdapter();
                    ISourceManager.ISource source = sourceAdapterOnline.getItem(position);
                    // Same id and listener check as the local grid, applied to the item taken from
                    // the online list's adapter.
                    if (mOnOpenSourceListener != null && source.getResIdName() == id) {
                        mOnOpenSourceListener.onOpenSource(source, source.getRootDirectory());
                    }
                } catch (Throwable t) {
                    Dlg.fixShowError(getContext(), t, Optional.some(new DefaultSourceNameProvider()));
                }
            }
        });
    }
}
