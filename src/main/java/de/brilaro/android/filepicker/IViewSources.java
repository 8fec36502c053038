package de.brilaro.android.filepicker;

import android.view.View;
import android.widget.Adapter;

import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Module for the sources view of the filepicker.
 */
public interface IViewSources
{

    /**
     * Set up the source adapter with the given context provider and file selection.
     */
    public void setUpSourceAdapter(final ContextProvider attachedActivity, final IFileSelection fileSelection);

    /**
     * @return the adapters of the sources module
     */
    public List<Adapter> getAdapters();


    /**
     * Get the view of the sources module.
     *
     * @return The view of the sources module
     */
    public View getView();

    /**
     * true shows offline sources grayed out.
     */
    public void setGrayoutOfflineSources(boolean b);

    /**
     * Frees the view; call onViewRemove first when the view is only being detached.
     */
    public void destroyView();

    public void onViewRemove();

    /**
     * Null when the sources view has no scroll list, for instance before the view exists or after
     * destroyView.
     */
    @Nullable
    public MVW_BasicScrollList getScrollList();

    public void setOnOpenSourceListener(final FilePickerViewSources.OnOpenSourceListener onOpenSourceListener);

    /**
     * Values are in pixels and are applied around the sources layout, in line with
     * IFilePicker.setContentPadding.
     */
    void setPaddingLayout(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom);
}
