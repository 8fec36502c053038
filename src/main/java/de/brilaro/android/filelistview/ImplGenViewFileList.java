/*
 * Builds one of five scrolling list widgets that shows the files of an IFileList, and exposes it
 * through IViewFileList. The constructor creates a data source view getter and registers a
 * listener on it that styles each new image or video view. It then installs either the caller's
 * view creator or a default one, picks and configures a widget by comparing the requested view
 * type class, and attaches a FileListAdapter last. The mViewImageFitAndFill flag is shared state:
 * the image listener reads it on every image creation, the vertical grid branch clears it, and the
 * slide list's setLayoutParamsChildren rewrites it. Most public methods forward either to the
 * chosen widget or to the view getter.
 */
package de.brilaro.android.filelistview;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ExperienceVert;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridHorzFixedSize;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListHorz;
import de.brilaro.android.core.ui.mvw.widgets.MVW_SlideListHorz;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.datasourceviewgetter.ImplDataSourceViewGetter;
import de.brilaro.android.filelist.IFileList;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.List;

import std.Destroyable;
import std.Optional;
import std.datasource.DTO;

/*package*/class ImplGenViewFileList<VT extends IGenViewFileList.ViewType> implements IViewFileList<VT> {

    /**
     * Creates the item views and holds the view-created listeners; it is passed to the adapter and
     * backs the register, unregister and clear listener methods.
     */
    private final ImplDataSourceViewGetter mDataSourceViewGetter;
    /**
     * The widget chosen in the constructor; each branch assigns it once, and the adapter is
     * attached to it only after configuration.
     */
    private final MVW_BasicScrollList mViewFileList;
    /**
     * Read inside onCreatedViewImage each time an image view is created, so a change only affects
     * image views created afterwards. It starts true, the vertical grid branch sets it false, and
     * the slide list's setLayoutParamsChildren sets it from the chosen layout params.
     */
    private       boolean             mViewImageFitAndFill = true;
    /**
     * Returned by getViewType cast to VT; for the slide list it is an anonymous object that
     * forwards to the widget, and for the other types it is a plain new instance.
     */
    private final IGenViewFileList.ViewType mViewSettings;


    /*package*/ImplGenViewFileList(Context context,
                                   IFileList mFileList,
                                   Class<VT> viewType,
                                   final ViewFileListBuilder.FileListLayoutProperties fileListLayoutProperties,
                                   IDataSourceViewGetter.ViewCreator viewCreator,
                                   View footerView, View headerView
    ) {

        // The getter is built from SourceManager.getDSP() before the widget exists, so that the
        // listener and view creator can be installed on it first.
        mDataSourceViewGetter = new ImplDataSourceViewGetter(context, SourceManager.getDSP());
        // This internal listener styles image and video views, while the regular, directory and
        // loading-page callbacks and onReusingViewImage are left empty.
        IDataSourceViewGetter.OnViewCreatedListener listener = new IDataSourceViewGetter.OnViewCreatedListener<View, View, View, ViewImage2, ViewVideo>() {

            @Override
            public void onCreatedViewRegular(final View view, final int i, final DTO dto, boolean lowres) {
            }

            @Override
            public void onCreatedViewDirectory(final View view, final int i, final DTO dto, boolean lowres) {
            }

            @Override
            public void onCreatedViewLoadingPage(View view, boolean lowres) {
            }

            @Override
            public void onCreatedViewImage(final ViewImage2 viewImage,
                                           final int i,
                                           final Optional<DTO> dto,
                                           boolean lowres) {


                // Every created image view has its selection animation turned off, whichever
                // branch below runs.
                viewImage.setSelectionAnimationEnabled(false);


                // Use the background color of the layout properties if set, otherwise a default gray
                if (fileListLayoutProperties != null && fileListLayoutProperties.getBackgroundColor() != null) {
                    // With a background color set, that one value serves as loading color, fill
                    // color and error color, and setBackgroundFromProperties gives the list that
                    // same color, so the image areas match the list background.
                    int color = fileListLayoutProperties.getBackgroundColor();
                    viewImage.setLoadingColor(color);

                    // Reads the field at creation time; with fit-and-fill the color is passed as
                    // the fill color, otherwise the image is only fitted inside with no fill color
                    // given.
                    if (mViewImageFitAndFill) {
                        viewImage.setScaleTypeFitInsideAndFill(color);
                    } else {
                        viewImage.setScaleTypeFitInside();
                    }
                    viewImage.setErrorColor(color);


                } else {
                    // Without properties or a background color, the same fixed value is used for
                    // loading, fill and error color.
                    viewImage.setLoadingColor(0xFF646464);
                    if (mViewImageFitAndFill) {
                        viewImage.setScaleTypeFitInsideAndFill(0xFF646464);
                    } else {
                        viewImage.setScaleTypeFitInside();
                    }
                    viewImage.setErrorColor(0xFF646464);
                }
            }

            @Override
            public void onCreatedViewVideo(final ViewVideo viewVideo, final int i, final DTO dto, boolean lowres) {
                // Video views always get the same fixed background value and no selection
                // animation; the layout properties are not consulted here.
                viewVideo.setBackgroundColor(0xFF646464);
                viewVideo.setEnableSelectAnim(false);
            }

            @Override
            public void onReusingViewImage(ViewImage2 viewImage2, int position, Optional<DTO> dto, boolean becomesHighRes) {

            }
        };
        // Registered before the view creator and the adapter are set, so the styling is in place
        // before the adapter can ask for views.
        mDataSourceViewGetter.registerListener(listener);
        // A caller-supplied creator replaces the default one completely, including its image view
        // subclass.
        if (viewCreator != null) {
            mDataSourceViewGetter.setViewCreator(viewCreator);
        } else {
            // The default creator builds only image views; every other kind of view returns null.
            mDataSourceViewGetter.setViewCreator(new IDataSourceViewGetter.ViewCreator() {
                @Override
                public View createViewRegular(Context context) {
                    return null;
                }

                @Override
                public View createViewImage(Context context) {
                    // An anonymous ViewImage2 whose drawSelection is empty, so no selection is
                    // drawn on these images.
                    return new ViewImage2(context) {
                        @Override
                        protected void drawSelection(Canvas canvas, boolean isSelected) {

                        }
                    };
                }

                @Override
                public View createViewVideo(Context context, ListeningExecutorService executor) {
                    return null;
                }

                @Override
                public View createViewDirectory(Context context, ListeningExecutorService executor) {
                    return null;
                }

                @Override
                public View createViewLoadingPage(Context context) {
                    return null;
                }
            });
        }
        // Built now but only attached at the end of the constructor, once the widget has been
        // chosen and configured.
        FileListAdapter adapter = new FileListAdapter(mFileList, mDataSourceViewGetter, true);

        // Class objects are compared with ==, so only the exact interface classes match; any other
        // class, including a subtype, falls through to the horizontal scroll list.
        if (viewType == ViewTypeSlideListHorz.class) {

            // Only the vertical grid accepts a footer or header; this and the other branches throw
            // before any widget is created.
            if (footerView != null) {
                throw new NotYetImplementedException("Footer is not implemented for viewtype: " + viewType);
            }
            if (headerView != null) {
                throw new NotYetImplementedException("Header is not implemented for viewtype: " + viewType);
            }
            final MVW_SlideListHorz view = new MVW_SlideListHorz(context);
            if (fileListLayoutProperties != null) {
                setBackgroundFromProperties(fileListLayoutProperties, view);


                // Unlike the grid and scroll list branches, an unset spacing keeps the widget's
                // own value here and no default is applied.
                if (fileListLayoutProperties.getPaddingBetweenChildren() != null) {
                    view.setPaddingBetweenChildreen(fileListLayoutProperties.getPaddingBetweenChildren());
                }

                // A missing padding counts as 0. For example, vertical 8 with horizontal unset
                // gives setPaddingLayout(0, 8, 0, 8): horizontal goes to the first and third
                // arguments, vertical to the second and fourth.
                int paddingVertical = 0, paddingHorizontal = 0;
                if (fileListLayoutProperties.getPaddingLayoutVertical() != null) {
                    paddingVertical = fileListLayoutProperties.getPaddingLayoutVertical();
                }
                if (fileListLayoutProperties.getPaddingLayoutHorizontal() != null) {
                    paddingHorizontal = fileListLayoutProperties.getPaddingLayoutHorizontal();
                }
                view.setPaddingLayout(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
                // The properties default to true, so clipping stays on unless
                // setClipToPadding(false) was called.
                view.setClipToPadding(fileListLayoutProperties.isClipToPadding());

            } else {
                // With no properties only the fixed background value is set; spacing and padding
                // keep the widget's own values.
                view.setBackgroundColor(0xFF787878);
            }
            mViewFileList = view;
            // Forwards navigation, selection and listener calls to the captured slide list widget.
            mViewSettings = new ViewTypeSlideListHorz() {
                @Override
                public boolean selectNextChild(boolean b) {
                    return view.selectNextChild(b);
                }

                @Override
                public boolean selectPreviousChild(boolean b) {
                    return view.selectPreviousChild(b);
                }

                @Override
                public boolean hasNextChild() {
                    return view.hasNextChild();
                }

                @Override
                public boolean hasPreviousChild() {
                    return view.hasPreviousChild();
                }

                @Override
                public void selectSpecificChild(int i, boolean b) {
                    view.selectChild(i, b);
                }

                @Override
                public Listener registerListener(final Listener listener) {
                    // Each call wraps the caller's listener: item changes forward the Integer and
                    // int while the boolean is dropped, and clicks forward the view and position.
                    // The method returns null.
                    view.registerListener(new MVW_SlideListHorz.SlideListHorzListener() {
                        @Override
                        public void onItemChanged(Integer integer, int i, boolean b) {
                            listener.onViewChanged(integer, i);
                        }

                        @Override
                        public void onItemClicked(View view, int i) {
                            listener.onViewClicked(view, i);
                        }
                    });
                    return null;
                }

                @Override
                public void unregisterListener() {
                    // Clears the widget's listeners with the same call that clearListener uses.
                    view.clearListener();
                }

                @Override
                public void clearListener() {
                    view.clearListener();
                }

                @Override
                public int getSelectedPosition() {
                    // The widget reports no selection as null, which is mapped to -1.
                    if (view.getSelectedItemPosition() != null) {
                        return view.getSelectedItemPosition().intValue();
                    } else {
                        return -1;
                    }
                }

                @Override
                public void setLayoutParamsChildren(MVW_SlideListHorz.LayoutParams layoutParams) {
                    view.setLayoutParamsChildren(layoutParams);
                    // Fit-and-fill is on only for MACH_PARENT children; image views already
                    // created keep the scale type they were given.
                    mViewImageFitAndFill = (layoutParams == MVW_SlideListHorz.LayoutParams.MACH_PARENT);
                }

                @Override
                public void setStrongFlingFriction() {
                    view.setStrongFlingFriction();
                }


            };
        } else if (viewType == ViewTypeGridHorzFixedSize.class) {

            if (footerView != null) {
                throw new NotYetImplementedException("Footer is not implemented for viewtype: " + viewType);
            }
            if (headerView != null) {
                throw new NotYetImplementedException("Header is not implemented for viewtype: " + viewType);
            }
            // Two rows with aspect ratio 1.0 are set first and stay in effect unless the
            // properties supply other values.
            final MVW_GridHorzFixedSize view = new MVW_GridHorzFixedSize(context);
            view.setDesiredRowsCountAndAspectRatio(2, 1.f);
            view.setGravity(Gravity.TOP);
            if (fileListLayoutProperties != null) {
                setBackgroundFromProperties(fileListLayoutProperties, view);
                if (fileListLayoutProperties.getPaddingBetweenChildren() != null) {
                    view.setPaddingBetweenChildreen(fileListLayoutProperties.getPaddingBetweenChildren());
                } else {
                    // With no spacing in the properties, the grid gets 2 dip converted to pixels.
                    view.setPaddingBetweenChildreen(UIProperties.dipToPix(2));
                }
                // When both the row-height and the aspect-ratio settings are present, both calls
                // run, and the aspect-ratio call comes last.
                if (fileListLayoutProperties.getDesiredItemCountRowHeightProperties() != null) {
                    view.setDesiredRowsCountAndColumnWidth(fileListLayoutProperties.getDesiredItemCountRowHeightProperties().getDesiredLineCount(),
                                                           fileListLayoutProperties.getDesiredItemCountRowHeightProperties().getDesiredRowHeight());
                }

                if (fileListLayoutProperties.getDesiredItemCountAspectRatioProperties() != null) {
                    view.setDesiredRowsCountAndAspectRatio(fileListLayoutProperties.getDesiredItemCountAspectRatioProperties().getDesiredLineCount(),
                                                           fileListLayoutProperties.getDesiredItemCountAspectRatioProperties().getAspectRatio());
                }

                int paddingVertical = 0, paddingHorizontal = 0;
                if (fileListLayoutProperties.getPaddingLayoutVertical() != null) {
                    paddingVertical = fileListLayoutProperties.getPaddingLayoutVertical();
                }
                if (fileListLayoutProperties.getPaddingLayoutHorizontal() != null) {
                    paddingHorizontal = fileListLayoutProperties.getPaddingLayoutHorizontal();
                }
                view.setPaddingLayout(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
                view.setClipToPadding(fileListLayoutProperties.isClipToPadding());

            } else {
                // Without properties the grid keeps two rows at ratio 1.0, plus the fixed
                // background and 2 dip spacing.
                view.setBackgroundColor(0xFF787878);
                view.setPaddingBetweenChildreen(UIProperties.dipToPix(2));
            }


            mViewFileList = view;
            mViewSettings = new ViewTypeGridHorzFixedSize();

        } else if (viewType == ViewTypeExperienceVert.class) {

            if (footerView != null) {
                throw new NotYetImplementedException("Footer is not implemented for viewtype: " + viewType);
            }
            if (headerView != null) {
                throw new NotYetImplementedException("Header is not implemented for viewtype: " + viewType);
            }
            // No layout properties are applied to this widget, so background, padding and spacing
            // settings are ignored for it.
            final MVW_ExperienceVert view = new MVW_ExperienceVert(context);


            mViewFileList = view;
            mViewSettings = new ViewTypeExperienceVert();

        } else if (viewType == ViewTypeGridVertFixedSize.class) {

            final MVW_GridVertFixedSize view = new MVW_GridVertFixedSize(context);
            // Two columns with aspect ratio 1.0 are the starting values; the properties below may
            // replace them.
            view.setDesiredColumnsCountAndAspectRatio(2, 1.f);
            if (fileListLayoutProperties != null) {
                setBackgroundFromProperties(fileListLayoutProperties, view);
                if (fileListLayoutProperties.getPaddingBetweenChildren() != null) {
                    view.setPaddingBetweenChildreen(fileListLayoutProperties.getPaddingBetweenChildren());
                } else {
                    view.setPaddingBetweenChildreen(UIProperties.dipToPix(2));
                }
                if (fileListLayoutProperties.getDesiredItemCountRowHeightProperties() != null) {
                    view.setDesiredColumnsCountAndRowHeight(fileListLayoutProperties.getDesiredItemCountRowHeightProperties().getDesiredLineCount(),
                                                            fileListLayoutProperties.getDesiredItemCountRowHeightProperties().getDesiredRowHeight());
                }

                // As in the horizontal grid, the aspect-ratio setting is applied after the
                // row-height setting when both are present.
                if (fileListLayoutProperties.getDesiredItemCountAspectRatioProperties() != null) {
                    view.setDesiredColumnsCountAndAspectRatio(fileListLayoutProperties.getDesiredItemCountAspectRatioProperties().getDesiredLineCount(),
                                                              fileListLayoutProperties.getDesiredItemCountAspectRatioProperties().getAspectRatio());
                }

                int paddingVertical = 0, paddingHorizontal = 0;
                if (fileListLayoutProperties.getPaddingLayoutVertical() != null) {
                    paddingVertical = fileListLayoutProperties.getPaddingLayoutVertical();
                }
                if (fileListLayoutProperties.getPaddingLayoutHorizontal() != null) {
                    paddingHorizontal = fileListLayoutProperties.getPaddingLayoutHorizontal();
                }
                view.setPaddingLayout(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
                view.setClipToPadding(fileListLayoutProperties.isClipToPadding());
            } else {
                view.setBackgroundColor(0xFF787878);
                view.setPaddingBetweenChildreen(UIProperties.dipToPix(2));
            }
            // Footer and header are added only after the layout configuration, and only in this
            // branch.
            if (footerView != null) {
                view.setViewFooter(footerView);
            }
            if (headerView != null) {
                view.setViewHeader(headerView);
            }
            mViewFileList = view;
            mViewSettings = new ViewTypeGridVertFixedSize();
            // Images in the vertical grid are fitted inside without a fill color; this is set in
            // the constructor, so it holds for every image view created later.
            mViewImageFitAndFill = false;
        } else {
            // fallback ViewTypeScrollListHorz

            if (footerView != null) {
                throw new NotYetImplementedException("Footer is not implemented for viewtype: " + viewType);
            }
            if (headerView != null) {
                throw new NotYetImplementedException("Header is not implemented for viewtype: " + viewType);
            }
            final MVW_ScrollListHorz view = new MVW_ScrollListHorz(context);
            // FILL gravity, where the horizontal grid uses TOP.
            view.setGravity(Gravity.FILL);
            if (fileListLayoutProperties != null) {
                setBackgroundFromProperties(fileListLayoutProperties, view);
                if (fileListLayoutProperties.getPaddingBetweenChildren() != null) {
                    view.setPaddingBetweenChildreen(fileListLayoutProperties.getPaddingBetweenChildren());
                } else {
                    view.setPaddingBetweenChildreen(UIProperties.dipToPix(2));
                }

                int paddingVertical = 0, paddingHorizontal = 0;
                if (fileListLayoutProperties.getPaddingLayoutVertical() != null) {
                    paddingVertical = fileListLayoutProperties.getPaddingLayoutVertical();
                }
                if (fileListLayoutProperties.getPaddingLayoutHorizontal() != null) {
                    paddingHorizontal = fileListLayoutProperties.getPaddingLayoutHorizontal();
                }
                view.setPaddingLayout(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
                view.setClipToPadding(fileListLayoutProperties.isClipToPadding());

            } else {
                view.setBackgroundColor(0xFF787878);
                view.setPaddingBetweenChildreen(UIProperties.dipToPix(2));
            }

            mViewFileList = view;
            mViewSettings = new ViewTypeScrollListHorz();

        }

        // Attaching the adapter last means the widget already has its spacing, padding and
        // background when it receives the adapter.
        mViewFileList.setAdapter(adapter);
    }

    /**
     * A null background color falls back to the fixed value. The resource is applied after the
     * color, so when both are set Android's setBackgroundResource replaces the color background.
     */
    private void setBackgroundFromProperties(ViewFileListBuilder.FileListLayoutProperties fileListLayoutProperties, View view) {
        if (fileListLayoutProperties.getBackgroundColor() != null) {
            view.setBackgroundColor(fileListLayoutProperties.getBackgroundColor());
        } else {
            view.setBackgroundColor(0xFF787878);
        }

        if (fileListLayoutProperties.getBackgroundResource() != null) {
            view.setBackgroundResource(fileListLayoutProperties.getBackgroundResource());
        }
    }


    FileListAdapter getAdapter() {
        // The cast holds because the constructor always attaches a FileListAdapter.
        return (FileListAdapter) mViewFileList.getAdapter();
    }

    @Override
    public View getView() {
        // Returns the Android view that the widget reports through getThis, for adding to a
        // layout.
        return mViewFileList.getThis();
    }


    @Override
    public void scrollTo(int x, int y) {
        mViewFileList.scrollTo(x, y);
    }

    @Override
    public IDataSourceViewGetter.OnViewCreatedListener<View, View, View, ViewImage2, ViewVideo> registerListener(
            final IDataSourceViewGetter.OnViewCreatedListener<View, View, View, ViewImage2, ViewVideo> listener) {
        // The caller's listener is added next to the internal styling listener, and the getter's
        // return value is passed back unchanged.
        return mDataSourceViewGetter.registerListener(listener);
    }

    @Override
    public void addOnScrollChangedListener(final MVW_BasicScrollList.ScrollChangedListener scrollChangedListener) {
        // Scroll listeners go to the widget, while view-created listeners go to the view getter.
        mViewFileList.addOnScrollChangedListener(scrollChangedListener);
    }

    @Override
    public void removeScrollChangedListener(MVW_BasicScrollList.ScrollChangedListener mScrollChangedListener) {
        mViewFileList.removeScrollChangedListener(mScrollChangedListener);
    }

    @Override
    public void clearScrollChangedListeners() {
        mViewFileList.clearScrollChangedListeners();
    }

    @Override
    public void unregisterListener(IDataSourceViewGetter.OnViewCreatedListener<View, View, View, ViewImage2, ViewVideo> listener) {
        // Removes only listeners added through registerListener here or elsewhere on the getter.
        mDataSourceViewGetter.unregisterListener(listener);
    }

    @Override
    public void clearListener() {
        // Forwarded to the getter, which may also hold the internal styling listener registered in
        // the constructor.
        mDataSourceViewGetter.clearListener();
    }

    @Override
    public VT getViewType() {
        // Unchecked cast of the view settings object chosen in the constructor; it is not checked
        // against VT at runtime.
        return (VT) mViewSettings;
    }

    @Override
    public void destroy() {
        // Only the adapter is destroyed, and only when it implements Destroyable; the widget, the
        // view getter and their listeners are not touched here.
        if (mViewFileList.getAdapter() instanceof Destroyable) {
            ((Destroyable) mViewFileList.getAdapter()).destroy();
        }
    }

    /*package*/ void addBitmapInfoProvider(IBitmapInfoProvider bitmapInfoProvider) {
        // Adds one provider to the view getter's custom info providers.
        mDataSourceViewGetter.addCustomInfoProvider(bitmapInfoProvider);
    }

    /*package*/ void addBitmapInfoProvider(List<IBitmapInfoProvider> bitmapInfoProviders) {
        // List overload, used by the builder to pass all collected providers at once.
        mDataSourceViewGetter.addCustomInfoProvider(bitmapInfoProviders);
    }
}
