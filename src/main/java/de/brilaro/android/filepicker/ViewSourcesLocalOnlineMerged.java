/*
 * Shows all sources in one ListView inflated from a layout resource, backed by a
 * SourceAdapterLocalOnlineMerged over the SM source manager. setUpSourceAdapter attaches the
 * adapter and a click listener, and the listener forwards the clicked source and its root
 * directory to the open-source listener. Unlike the scroll-list variant, it exposes no MVW scroll
 * list, ignores the gray-out flag and applies layout padding to the frame itself.
 */
package de.brilaro.android.filepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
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
 * View that shows local and online sources together in a single list.
 */
public class ViewSourcesLocalOnlineMerged extends LayoutFrame implements IViewSources {

    /**
     * Looked up by id in init; destroyView dereferences it without a check, so the layout must
     * contain a ListView with id onlineSources.
     */
    private ListView viewOnlineSources;
    private FilePickerViewSources.OnOpenSourceListener mOnOpenSourceListener;

    private LinearLayout mainLayout;

    public ViewSourcesLocalOnlineMerged(Context context) {
        super(context);
        init(context);
    }

    public ViewSourcesLocalOnlineMerged(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewSourcesLocalOnlineMerged(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflated without a parent, so the root's XML layout params are not applied, and the
        // MATCH_PARENT params passed to addView size it instead.
        mainLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.viewsourcelocalonlinemerged, null);
        addView(mainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .MATCH_PARENT));
        viewOnlineSources = (ListView) mainLayout.findViewById(R.id.onlineSources);
    }

    @Override
    public List<Adapter> getAdapters() {
        // Always returns a list, never null; it is empty before setUpSourceAdapter.
        ArrayList<Adapter> result = new ArrayList<Adapter>();
        if (viewOnlineSources != null && viewOnlineSources.getAdapter() != null) {
            result.add(viewOnlineSources.getAdapter());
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
        // Always null here, so callers must check, as the annotation states.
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
        // Pads this frame rather than the inner list, so the whole inflated layout moves inward.
        setPadding(left, top, right, bottom);
    }

    @Override
    public void destroyView() {
        if (viewOnlineSources.getAdapter() != null && viewOnlineSources.getAdapter() instanceof Destroyable)
            ((Destroyable) viewOnlineSources.getAdapter()).destroy();
    }

    @Override
    public void onViewRemove() {
        // Same cleanup as destroyView; the adapter stays attached to the list afterwards.
        destroyView();
    }

    @Override
    public void setUpSourceAdapter(ContextProvider cp, IFileSelection fileSelection) {
        // Each call creates a new adapter and replaces the click listener; the previous adapter is
        // not destroyed here.
        viewOnlineSources.setAdapter(new SourceAdapterLocalOnlineMerged(cp, SM.get()));
        viewOnlineSources.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                try {
                    SourceAdapterLocalOnlineMerged sourceAdapter = (SourceAdapterLocalOnlineMerged) viewOnlineSources
                            .getAdapter();
                    ISourceManager.ISource source = sourceAdapter.getItem(position);
                    // Opens the source only when the row id reported by the list equals the
                    // source's getResIdName value; a click with a different id, or with no
                    // listener set, does nothing.
                    if (mOnOpenSourceListener != null && source.getResIdName() == id) {
                        mOnOpenSourceListener.onOpenSource(source, source.getRootDirectory());
                    }
                } catch (Throwable t) {
                    // Any failure, such as from the adapter cast or getItem, is shown in an error
                    // dialog rather than reaching the list's click dispatch.
                    Dlg.fixShowError(getContext(), t, Optional.some(new DefaultSourceNameProvider()));
                }
            }
        });
    }
}
