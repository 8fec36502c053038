/*
 * Hosts a file picker in a slidable editor bar, with back and settings buttons above it. The
 * constructor queues four asynchronous tasks: inflating the layout, creating the slide, creating
 * the zoom view, and building the picker. Each task fills a ConditionalValue or signals
 * mLayoutLoaded, and the getters block until their value exists. The picker view and the
 * button-state listener are attached only after both the layout and the picker are ready, on
 * threads in mThreads that destroy kills. A back or settings click either moves the picker up one
 * level or opens the source settings dialog, and a lock lets only one such action run at a time.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.brilaro.wdg.IDestroyable;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.animation.ASlidable;
import de.brilaro.android.core.ui.animation.ASlide;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.filepicker.ExpandedImageView;
import de.brilaro.android.filepicker.FilePickerBuilder;
import de.brilaro.android.filepicker.FilePickerSettings;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.concurrent.ThreadUtils;

import std.Optional;
import std.concurrent.FlatLock;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * This is the bar with the {@link IFilePicker}. It is used on the lower bars of the editor activities.
 */
public class ViewBarFilePicker extends FrameLayout implements IDestroyable, ASlidable, IBarDnD {
    /**
     * Used to build the picker and the zoom view, and as the owner of the settings dialog.
     */
    private final UIController                                   mController;
    /** The slide animation. */
    private       ConditionalValue<ASlide>                       mSlide                = new ConditionalValue<>();
    /** The filePicker with the files. */
    private       ConditionalValue<IFilePicker>                  mFilePicker           = new ConditionalValue<>();
    /** The view, which opens the zoomed image. */
    private       ConditionalValue<ExpandedImageView>            mExpandedImageView    = new ConditionalValue<>();
    /** The back button. */
    private       View                                           mBtnBack;
    /** The settings button. */
    private       View                                           mBtnSettings;
    /** The FrameLayout which contains the FilePicker. */
    private       ViewGroup                                      mFpFrame;
    /**
     * Signalled once the inflated buttons and picker frame are assigned; every use of mBtnBack,
     * mBtnSettings or mFpFrame from another thread waits on it first.
     */
    private       SimpleCondition                                mLayoutLoaded         = new SimpleCondition();
    /**
     * Records the last setBackButtonVisibility call; while it is false, the change-id listener
     * does not swap back and settings.
     */
    private       boolean                                        mBackButtonVisible    = true;
    /** The top most Id. */
    private       Id                                             mUppermostId;
    /** Indicates, if the file picker has been properly initialized. */
    private       boolean                                        mIsInitialized        = false;
    /** The thread group, a child of the current thread's group. */
    protected     ThreadGroup                                    mThreads              = new ThreadGroup(Thread.currentThread()
                                                                                                                 .getThreadGroup(),
                                                                                                           "ViewBarFilepicker");
    /** Guards the action of the back and settings buttons. */
    private       FlatLock                                       mBackButtonLock       = new FlatLock();
    /** The thread for {@link #onMeasure(int, int)}. */
    Thread                         mMeasureThread;

    public ViewBarFilePicker(UIController controller, ServicePermissions<?> servicePermissions, FilePickerSettings.ViewTypeFiles viewTypeFiles) {
        super(controller.getContext());

        mController = controller;


        // The layout is inflated without a parent, and its views are looked up before it is added
        // on the main thread with -1/-1, which is MATCH_PARENT. The signal comes after the fields
        // are set, so waiters see non-null buttons.
        UIController.asyncViewInit(() -> {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.fp_bar_layout, null);
            mBtnSettings = view.findViewById(R.id.fp_bar_settings_button);
            mBtnBack = view.findViewById(R.id.fp_bar_back_button);
            mFpFrame = view.findViewById(R.id.fp_bar_picker_bar);

            mBtnSettings.setOnClickListener(this::onClickBackOrSettings);
            mBtnBack.setOnClickListener(this::onClickBackOrSettings);

            main.run(() -> {
                addView(view, -1, -1);
            });
            mLayoutLoaded.signal();
        });


        UIController.asyncViewInit(() -> {
            // The measured height may still be 0 here; onMeasure sets the real slide distance once
            // the slide exists.
            ASlide slide = new ASlide(this, 0, getMeasuredHeight(), false);
            slide.setDuration(UIProperties.GetAnimationDuration());
            mSlide.set(slide);
        });


        UIController.asyncViewInit(() -> {
            ExpandedImageView civ = new ExpandedImageView(mController);
            mExpandedImageView.set(civ);
        });


        UIController.asyncViewInit(() -> {
            FilePickerBuilder cfg = new FilePickerBuilder(mController,
                                                          servicePermissions);
            // With no settings given, the files use a horizontal scroll list that starts at its
            // end and uses LastModifiedAscedning sorting.
            if(viewTypeFiles == null) {
                cfg.setViewTypeFiles(new FilePickerSettings.VTF_ScrollListHorz.Builder()
                                             .setScrollStartMode(FilePickerSettings.VTF_Scroll.ScrollStartMode.End)
                                             .setSorting(FilePickerSettings.Sorting.LastModifiedAscedning)
                                             .create());
            } else {
                cfg.setViewTypeFiles(viewTypeFiles);
            }
            cfg.setViewTypeRoot(new FilePickerSettings.VTR_ScrollListHorz.Builder()
                                        .create());

            IFilePicker filePicker = cfg.build();
            // The picker's selection type is set to Mutliple.
            filePicker.getSelection().setSelectionType(IFileSelection.SelectionType.Mutliple);

            // A long press zooms the pressed thumbnail, and releasing closes the zoom. Video
            // thumbnails pass their current frame; other views pass -1. Zooming happens only when
            // the DTO is non-null and offers a DTId abstraction.
            filePicker.registerOnLongPressListener(new IFilePicker.OnLongPressListener() {
                @Override
                public void onHasLongPressed(ISourceManager.ISource source, DTO dto, View viewOfDTO) {
                    int frameIndex;
                    if (viewOfDTO instanceof ViewVideo) {
                        ViewVideo iv = (ViewVideo) viewOfDTO;
                        frameIndex = iv.getCurrentFrameIndex();
                    } else {
                        frameIndex = -1;
                    }

                    if (dto != null) {
                        if (dto.getAbstraction(DTId.class).isOk()) {
                            getExpandedImageView().zoomImageFromThumb(viewOfDTO, dto.get(DTId.class).get(), frameIndex);
                        }
                    }
                }

                @Override
                public void onUpAfterLongPress(ISourceManager.ISource source, DTO dto, View viewOfDTO) {
                    getExpandedImageView().closeZoomedImage();
                }
            });

            // for double click
            filePicker.registerOnDoubleClickListener((source, dto, viewOfDTO) -> {
                // A double click opens the same zoom as a long press, but nothing here closes it.
                int frameIndex;

                if (viewOfDTO instanceof ViewVideo) {
                    ViewVideo iv = (ViewVideo) viewOfDTO;
                    frameIndex = iv.getCurrentFrameIndex();
                } else {
                    frameIndex = -1;
                }

                if (dto != null) {
                    if (dto.getAbstraction(DTId.class).isOk()) {
                        getExpandedImageView().zoomImageFromThumb(viewOfDTO, dto.get(DTId.class).get(), frameIndex);
                    }
                }
            });
            // Storing the picker releases the waiting getUninterruptibly calls, including the one
            // in initBackButton's thread.
            mFilePicker.set(filePicker);

            // The wait runs on a thread in mThreads, so destroy can interrupt it; an interrupt
            // silently skips adding the picker view to the frame.
            Forked.forkInto(mThreads, () -> {
                try {
                mLayoutLoaded.await();
                main.run(() -> {
                    mFpFrame.addView(filePicker.getView(),
                                     new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                ViewGroup.LayoutParams.MATCH_PARENT));
                });
                } catch(InterruptedException e){
                }
            });
        });
        // Forks a thread that waits for the picker and the layout, so it is safe to call before
        // the async tasks above have run.
        initBackButton();
    }

    /**
     * Show or hide the back button.
     */
    public void setBackButtonVisibility(int visibility) {
        // The flag is stored first; the call then blocks the caller until the layout task has
        // signalled, and gives both buttons the same visibility.
        mBackButtonVisible = visibility == View.VISIBLE;
        mLayoutLoaded.awaitUninterruptibly();
        mBtnSettings.setVisibility(visibility);
        mBtnBack.setVisibility(visibility);
    }

    /**
     * Passes through to {@link IFilePicker#load(IFilePicker.LocationSettings)}.
     */
    public void load(@Nullable IFilePicker.LocationSettings locationSettings) {
        // Blocks until the picker task has built the picker.
        mFilePicker.getUninterruptibly().load(locationSettings);
    }

    /**
     * Returns the expendedImageView, which appears on long press.
     */
    public ExpandedImageView getExpandedImageView() {
        return mExpandedImageView.getUninterruptibly();
    }

    public IFilePicker getFilePicker() {
        return mFilePicker.getUninterruptibly();
    }

    public MVW_BasicScrollList getScrollList() {
        // The scroll list comes from the picker, so getAdapter, getPressedHandler, getPressedView
        // and setOnTouchListener all block until the picker exists.
        return mFilePicker.getUninterruptibly().getScrollListForDnD();
    }

    public View getPressedView() {
        return getScrollList().getPressedView();
    }

    @Override
    public boolean slidingHadEnded() {
        // Every slide method blocks until the slide task has stored the ASlide.
        return mSlide.getUninterruptibly().animHasEnded();
    }

    @Override
    public boolean open() {
        return mSlide.getUninterruptibly().open();
    }

    @Override
    public boolean close() {
        return mSlide.getUninterruptibly().close();
    }

    @Override
    public void openClose() {
        mSlide.getUninterruptibly().openClose();
    }

    @Override
    public int getSlidePosition() {
        return mSlide.getUninterruptibly().getPositionOffset();
    }

    @Override
    public boolean isOpenOrOpening() {
        return mSlide.getUninterruptibly().isOpenOrOpening();
    }

    @Override
    public boolean isCloseOrClosing() {
        return mSlide.getUninterruptibly().isCloseOrClosing();
    }

    @Override
    public void setSlideListener(ASlide.SlideListener slideListener) {
        mSlide.getUninterruptibly().setSlideListener(slideListener);
    }

    @Override
    public void setIsChangeVisibility(boolean isChangeVisibility) {
        mSlide.getUninterruptibly().setChangeVisibility(isChangeVisibility);
    }

    @Override
    public boolean isClosing() {
        return mSlide.getUninterruptibly().isClosing();
    }

    @Override
    public boolean isOpening() {
        return mSlide.getUninterruptibly().isOpening();
    }

    @Override
    public Adapter getAdapter() {
        return getScrollList().getAdapter();
    }


    @Override public MCSHPressed getPressedHandler() {
        return getScrollList().getPressedHandler();
    }

    @Override public boolean isInitialized() {
        return mIsInitialized;
    }

    @Override public boolean isInitializing() {
        return mIsInitialized;
    }

    @Override public void setToInitialized() {
        // Only sets the flag; this bar has no loading display of its own.
        mIsInitialized = true;
    }

    @Override public Class<? extends ViewBarTools.ToolType> getBarType() {
        // The bar type and title are fixed for this bar, not passed in as in ViewBarDnD.
        return AbsBarController.TT_FilePicker.class;
    }

    @Override public int getTitleResId() {
        return R.string.fp_fotos;
    }

    @Override public void setOnTouchListener(View.OnTouchListener l) {
        // The touch listener goes on the picker's scroll list view, the area used for dragging.
        getScrollList().getThis().setOnTouchListener(l);
    }

    /**
     * Runs off the click thread through GCD. If tryLock fails, another back or settings action is
     * still running and this click is dropped. The lock is released on each path: when canGoUp
     * throws, after goUp completes, or after the settings dialog has been shown on the UI thread.
     * The same button therefore moves up inside a folder and opens settings at the root.
     */
    private void onClickBackOrSettings(View view) {
        GCD.submit("goUpAction", () -> {
            if(!mBackButtonLock.tryLock()) {
                return null;
            }
            IFilePicker filePicker = mFilePicker.getUninterruptibly();

            boolean canGoUp;
            try {
                canGoUp = filePicker.canGoUp();
            } catch(Throwable t){
                mBackButtonLock.unlock();
                throw t;
            }
            if (canGoUp) {
                try {
                filePicker.goUp().await();
                } finally {
                    mBackButtonLock.unlock();
                }
            } else {
                post((Runnable) () -> {
                    try {
                    SourceManager.showSettingsDialog(mController, view, false);
                    } finally {
                        mBackButtonLock.unlock();
                    }
                });
            }
            return null;
        });

    }


    /**
     * Show the settings button, if there is no parent in this file picker.
     */
    private void initBackButton() {
        // The forked thread waits first for the picker and then for the layout. On the main thread
        // it registers the listener and calls it once with the current location, with a null
        // source, so the buttons match the start state.
        Forked.forkInto(mThreads, () -> {
            IFilePicker filePicker = mFilePicker.getUninterruptibly();
            try {
                mLayoutLoaded.await();
            } catch(InterruptedException e){
                return;
            }
            main.run(() -> {

                IFilePicker.OnChangeIdListener changeIdListener = new IFilePicker.OnChangeIdListener() {
                    @Override
                    public void onHasChangedId(ISourceManager.ISource source, Optional<Id> id) {
                        // Runs only when an uppermost id is set and the location has an id: both
                        // buttons are hidden at that id and shown anywhere else.
                        if (id.isPresent()) {
                            // at the uppermost id the buttons are hidden
                            if (mUppermostId != null) {
                                if (mUppermostId.equals(id.get())) {
                                    setBackButtonVisibility(View.GONE);
                                } else {
                                    setBackButtonVisibility(View.VISIBLE);
                                }
                                postInvalidate();
                            }
                        }

                        // While buttons are allowed, exactly one shows: back when the picker can
                        // go up, settings otherwise. INVISIBLE keeps their layout space, so the
                        // slot does not move. For example, inside a subfolder canGoUp is true, so
                        // back shows.
                        if (mBackButtonVisible) {
                            if (filePicker.canGoUp()) {
                                mBtnBack.setVisibility(View.VISIBLE);
                                mBtnSettings.setVisibility(View.INVISIBLE);
                            } else {
                                mBtnBack.setVisibility(View.INVISIBLE);
                                mBtnSettings.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                };

                filePicker.registerOnChangeIdListener(changeIdListener);
                changeIdListener.onHasChangedId(null, filePicker.getCurrentLocation());
            });
        });

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Updating the slide distance runs on a thread in mThreads, because mSlide.get() may wait
        // until the slide is created. The slide moves by the negative measured height, and errors
        // such as an interrupt are only printed.
        mMeasureThread = ThreadUtils.switchThread(mThreads, mMeasureThread, () -> {
            try {
                mSlide.get().setTranslocation(-getMeasuredHeight(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Destroy this file picker.
     */
    @Override public void destroy() {
        // get() may wait for the picker to be built; an interrupt during that wait returns before
        // the thread group is killed.
        try {
            mFilePicker.get().destroy();

            //kill the threads of this file picker
            Interrupt.killThreadGroup(mThreads);
        } catch(InterruptedException e){
            return;
        }
    }

    /**
     * Set the uppermost id.
     */
    public void setUppermostId(Id mUppermostId) {
        // Used by the change-id listener, so it takes effect at the next location change.
        this.mUppermostId = mUppermostId;
    }

    @Override public boolean isDestroyed() {
        // Reports the state of the thread group that destroy kills.
        return mThreads.isDestroyed();
    }

    @Override public View getView() {
       return this;
    }

    @Override public void notifyOrientationChanged() {
        /* Nothing to be done */
    }

    @Override public void setAdapter(BaseAdapter adapter) {
        /* Nothing to be done */
    }

    @Override public void setToInitializing() {
    }
}
