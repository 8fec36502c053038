/*
 * Builds a photo picker: a file picker with a centered grid of roots and a vertical list of files
 * sorted newest first, placed in a FrameLayout beneath an ExpandedImageView that shows a zoomed
 * copy of one entry. A long press zooms the entry while it is held and closes it on release,
 * running the optional enter and leave callbacks around the zoom. A double click zooms without
 * those callbacks. Both fields are created in initView, so the getters and setFilepickerMargins
 * return or use null until it has run.
 */
package de.brilaro.cewe.applib_book.AutogeneratorPhotoselection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.datasourceviewgetter.ViewDirectory;
import de.brilaro.android.filepicker.ExpandedImageView;
import de.brilaro.android.filepicker.FilePickerBuilder;
import de.brilaro.android.filepicker.FilePickerSettings;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.sourcemanager.BmpInfoProvider_Err;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.UIController;

import std.Optional;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;

public class ViewExperiencePhotoselection extends FrameLayout
{

    /**
     * Built once in initView; its view becomes the first child of this layout.
     */
    protected IFilePicker mFilePicker;
    /**
     * Added after the picker's view, so it is drawn above the picker and can overlay it while
     * zoomed.
     */
    protected ExpandedImageView mExpandedImageView;
    /**
     * Optional hooks set through setZoomCallbacks; a null hook is skipped. Only the long-press
     * path runs them.
     */
    protected Runnable mEnterZoom, mLeaveZoom;

    public ViewExperiencePhotoselection(@NonNull Context context)
    {
        this(context, null);
    }

    public ViewExperiencePhotoselection(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ViewExperiencePhotoselection(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // The whole child setup goes through main.runNow instead of running directly in the
        // constructor body.
        main.runNow(() ->
        {
            initView();
        });


    }

    private void initView()
    {

        // One UIController from the context feeds the zoom view, the picker builder and the error
        // bitmap provider.
        UIController ui = UIController.getInstance(getContext());


        mExpandedImageView = new ExpandedImageView(ui);

        mFilePicker = new FilePickerBuilder(ui, ui.getServicePermissions())
                .setSelectionStartMode(IFilePicker.SelectionStartMode.SINGLE_CLICK)
                .setViewTypeRoot(new FilePickerSettings.VTR_CenteredGrid.Builder().create())
                .setViewTypeFiles(new FilePickerSettings.VTF_ExperienceVert.Builder()
                        .setSorting(FilePickerSettings.Sorting.LastModifiedDescending)
                        .setScrollStartMode(FilePickerSettings.VTF_Scroll.ScrollStartMode.Beginning)
                        .setViewGetterListener(new IDataSourceViewGetter.OnViewCreatedListener()
                        {
                            @Override
                            public void onCreatedViewImage(View view, int pos, Optional genId,
                                                           boolean firstTime)
                            {

                                // Image cells get the checkbox-style selection marker; the cast
                                // assumes the picker passes a ViewImage2 to this callback.
                                ViewImage2 viewImage = ((ViewImage2) view);
                                viewImage.setSelectionCheckboxStyle(true);

                            }

                            @Override
                            public void onReusingViewImage(View view, int pos, Optional genId,
                                                           boolean firstTime)
                            {

                            }

                            @Override
                            public void onCreatedViewRegular(View view, int pos, DTO dto, boolean firstTime)
                            {

                            }

                            @Override
                            public void onCreatedViewDirectory(View view, int pos, DTO dto, boolean firstTime)
                            {
                                // Directory cells get extra top padding of defaultPadding only;
                                // left, right and bottom stay zero.
                                int padding = getContext().getResources().getDimensionPixelSize(R.dimen.defaultPadding);
                                ViewDirectory viewDir = ((ViewDirectory) view);
                                viewDir.setExtraPadding(0, padding, 0, 0);
                            }

                            @Override
                            public void onCreatedViewVideo(View view, int pos, DTO dto, boolean firstTime)
                            {

                            }

                            @Override
                            public void onCreatedViewLoadingPage(View view, boolean firstTime)
                            {

                            }
                        })
                        .create())
                .addBitmapInfoProvider(new BmpInfoProvider_Err(ui))
                .build();


        mFilePicker.registerOnLongPressListener(new IFilePicker.OnLongPressListener()
        {
            @Override
            public void onHasLongPressed(ISourceManager.ISource source, DTO selectedEntry, View view)
            {
                // -1 is passed when the pressed view is not a video; for a ViewVideo, the index of
                // its current frame is passed instead.
                int id = -1;
                if (view instanceof ViewVideo)
                {
                    ViewVideo viewVideo = (ViewVideo) view;
                    id = viewVideo.getCurrentFrameIndex();

                }

                // Entries without a DTId abstraction are ignored, so nothing is zoomed and
                // mEnterZoom does not run.
                if (selectedEntry != null && selectedEntry.getAbstraction(DTId.class).isOk())
                {
                    if (mEnterZoom != null)
                    {
                        mEnterZoom.run();
                    }
                    // mEnterZoom has already run at this point, before the zoom starts.
                    mExpandedImageView.zoomImageFromThumb(view, selectedEntry.get(DTId.class).get(), id);
                }
            }

            @Override
            public void onUpAfterLongPress(ISourceManager.ISource source, DTO selectedEntry, View view)
            {
                // Runs on every release, even when the press had no id and nothing was zoomed, and
                // mLeaveZoom still runs afterwards.
                mExpandedImageView.closeZoomedImage();
                if (mLeaveZoom != null)
                {
                    mLeaveZoom.run();
                }
            }
        });

        mFilePicker.registerOnDoubleClickListener(new IFilePicker.OnDoubleClickListener()
        {
            @Override
            public void onDoubleClick(ISourceManager.ISource source, DTO selectedEntry, View view)
            {
                int id = -1;
                if (view instanceof ViewVideo)
                {
                    ViewVideo v = (ViewVideo) view;
                    id = v.getCurrentFrameIndex();

                }

                if (selectedEntry != null && selectedEntry.getAbstraction(DTId.class).isOk())
                {
                    // Same id rule as the long press, but no enter or leave callback runs on this
                    // path.
                    mExpandedImageView.zoomImageFromThumb(view, selectedEntry.get(DTId.class).get(), id);
                }
            }
        });

        mFilePicker.setLoadingDrawable(getContext().getResources().getDrawable(R.drawable.default_structured_background));
        // The loading drawable is shown at 70% opacity.
        mFilePicker.setLoadingAlpha(0.7f);


        // Order matters: the picker goes first and the zoom view second, so the zoom view lies on
        // top.
        addView(mFilePicker.getView());
        addView(mExpandedImageView);
    }


    public IFilePicker getFilepicker()
    {
        return mFilePicker;
    }

    public ExpandedImageView getExpandedImageView()
    {
        return mExpandedImageView;
    }

    protected void setFilepickerMargins(int left, int top, int right, int bottom)
    {
        // A fresh MATCH_PARENT params object replaces the picker's current one on each call, so
        // the margins are absolute rather than added. For example, (0, 0, 0, 120) leaves 120 px
        // free below the picker.
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.leftMargin = left;
        params.rightMargin = right;
        params.topMargin = top;
        params.bottomMargin = bottom;


        mFilePicker.getView().setLayoutParams(params);
    }

    public void setZoomCallbacks(Runnable enterZoom, Runnable leaveZoom)
    {
        // Either value may be null; both are read at the next long press.
        mEnterZoom = enterZoom;
        mLeaveZoom = leaveZoom;

    }


}
