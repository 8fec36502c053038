/*
 * A RelativeLayout that shows the progress of preparing and uploading an order: a sliding preview
 * image area, a spinner until the first preview arrives, a horizontal progress bar with a status
 * line, an optional product caption, and a video-optimization overlay. onProgress is the entry
 * point. In the PREPARE stage it drives the overlay or the bar. In the UPLOAD stage it maps
 * progress to a preview group and, when the group changes, fetches the next bitmap on a worker and
 * passes it on the main thread to displayCurrentPreview. That method animates the bitmap at once
 * or queues it, and the end of each slide-in drains the queue and finally runs the runnable
 * registered through setOnUploadAnimationFinishedRunnable.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class ViewPrepareProgress extends RelativeLayout
{
    /**
     * Worker used only by the UPLOAD branch of onProgress, so that getNextBitmapWithProjectId runs
     * off the main thread.
     */
    ExecutorService mPreviewaExec = Exec.newFixedThreadPool(1, getClass().getName(), 1);

    // fulfillment
    private PPE_Fulfillment mPPEFulfillment;
    private UIController mController;

    // displays current preview and handles animations
    private ViewImage mCurrentGroupPreview;
    private Animation mCurrentInAnimation;
    private Animation mCurrentOutAnimation;
    private TextView mProductDescription;

    // display current progress and progress of video optimization
    private ProgressBar mProgressBar;
    private ProgressBar mPrepareProgress;
    private ViewVideoProgress mVideoProgress;
    private TextView mProgressDescription;

    // internal state
    private FrameLayout mPreviewContentLayout;
    private String mPrepareMessage;
    private String mUploadMessage;
    private String mCurrentPrjId;

    private FrameLayout mAnimOuterFrame;

    private int mLastArticleId;
    private boolean mPicturePreviewToTop;
    private boolean mShowProductDescription;
    /**
     * Set to true when a slide-in ends with the queue empty, and back to false when a queued
     * preview starts. It starts false, so a runnable registered before any preview has finished
     * sliding in is deferred.
     */
    private boolean mAnimationFinished;
    /**
     * FIFO of bitmap/caption pairs waiting for the running slide to end. displayCurrentPreview
     * appends to it and the slide-in end handler takes from index 0.
     */
    private List<Pair<IBitmap, String>> mPendingBitmaps;
    /**
     * Upload preview group shown last; onProgress fetches a new preview only when the computed
     * group differs from this.
     */
    private int mLastShownUploadGroup;
    /**
     * Deferred completion action. It runs once, on the main thread, after the last queued preview
     * has slid in, and is then cleared.
     */
    private Runnable mUploadAnimationFinished;

    /**
     * Builds the whole view tree up front; later methods only toggle visibility, text and progress
     * on these children.
     */
    public ViewPrepareProgress(UIController controller, PPE_Fulfillment ppeFulfillment, boolean showProductDescription)
    {
        super(controller.getContext());
        mPPEFulfillment = ppeFulfillment;
        mController = controller;
        mShowProductDescription = showProductDescription;

        mPendingBitmaps = new ArrayList<Pair<IBitmap, String>>();
        mLastShownUploadGroup = -1;

        mPrepareMessage = getContext().getString(R.string.ec_summary_check);
        mUploadMessage = getContext().getString(R.string.ec_upload_order_process);
        // Boolean resource that aligns both the preview area and the video overlay to the top
        // instead of centering them.
        mPicturePreviewToTop = controller.getContext().getResources().getBoolean(R.bool.prepare_progress_preview_to_top);

        int padding = UIProperties.GetPadding();
        int marginTop = 0;
        // marginTop is the standard margin when a caption is shown and 40dp otherwise; it is
        // reused below for the bar and status line offsets.
        if (showProductDescription)
        {
            marginTop = UIProperties.GetMargin();
        }else {
            marginTop = UIProperties.dipToPix(40);
        }

        mPreviewContentLayout = new FrameLayout(getContext());
        mCurrentGroupPreview = new ViewImage(getContext());
        mCurrentGroupPreview.setMaxSize(ppeFulfillment.getPreviewWidth(), ppeFulfillment.getPreviewHeight());

        mCurrentGroupPreview.setId(ViewCompat.generateViewId());
        mPreviewContentLayout.setId(ViewCompat.generateViewId());

        // The first preview starts empty, so the first animateNextPreview has a view to slide out.
        addPreview(mCurrentGroupPreview);

        RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (!mPicturePreviewToTop)
        {
            previewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else
        {
            previewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        addView(mPreviewContentLayout, previewLayoutParams);




        // A default ProgressBar is an indeterminate spinner; it stays centered until
        // animateNextPreview hides it when the first preview arrives.
        mPrepareProgress = new ProgressBar(getContext());
        RelativeLayout.LayoutParams prepareProgressParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        prepareProgressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mPrepareProgress, prepareProgressParams);

        if (mShowProductDescription)
        {
            mProductDescription = new TextView(getContext());
            mProductDescription.setPadding(padding, padding, padding, padding);
            mProductDescription.setTextSize(TypedValue.COMPLEX_UNIT_PT, UIProperties.pt(15, 12, 9));
            mProductDescription.setId(ViewCompat.generateViewId());

            RelativeLayout.LayoutParams productDescriptionParams = new RelativeLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            productDescriptionParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            productDescriptionParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            productDescriptionParams.setMargins(0, marginTop, 0, 0);
            addView(mProductDescription, productDescriptionParams);
        }

        // VideoProgress: Necessary for Animations
        mVideoProgress = new ViewVideoProgress(getContext(), mController.getGraphicsForEngines());
        mVideoProgress.setId(ViewCompat.generateViewId());
        RelativeLayout.LayoutParams videoProgressParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        if (mPicturePreviewToTop)
        {
            videoProgressParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else{
            videoProgressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        addView(mVideoProgress, videoProgressParams);
        // Hidden until startVideoProgress shows it.
        mVideoProgress.setVisibility(GONE);


        mProgressDescription = new TextView(getContext());
        mProgressDescription.setText("");
        mProgressDescription.setId(ViewCompat.generateViewId());
        mProgressDescription.setTextSize(TypedValue.COMPLEX_UNIT_PT, UIProperties.pt(11, 8.5f, 7));
        mProgressDescription.setPadding(padding, 0, padding, UIProperties.GetMarginMin());
        mProgressDescription.setGravity(Gravity.CENTER);
        // Progress AND ProgressDescription depend on brand
        mProgressBar = (ProgressBar) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.progress_bar_fulfillment, null);
        mProgressBar.setVisibility(INVISIBLE);
        mProgressBar.setId(ViewCompat.generateViewId());
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(mController.getWidth() / 2, UIProperties.dipToPix(4));
        progressBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        if (mShowProductDescription) {
            progressBarParams.setMargins(0, 0, 0, marginTop);
            progressBarParams.addRule(RelativeLayout.ABOVE, mProgressDescription.getId());
        } else{
            progressBarParams.setMargins(0, marginTop, 0, 0);
            progressBarParams.addRule(RelativeLayout.BELOW, mPreviewContentLayout.getId());
        }
        addView(mProgressBar, progressBarParams);


        RelativeLayout.LayoutParams progressDescriptionParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressDescriptionParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (mShowProductDescription)
        {
            progressDescriptionParams.setMargins(0, 0, 0, marginTop);
            progressDescriptionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }else{
            progressDescriptionParams.setMargins(0, UIProperties.dipToPix(30), 0, 0);
            progressDescriptionParams.addRule(RelativeLayout.BELOW, mProgressBar.getId());
        }
        addView(mProgressDescription, progressDescriptionParams);

    }


    public void setStatusMessages(String prepareMessage, String uploadMessage) {
        mPrepareMessage = prepareMessage;
        mUploadMessage = uploadMessage;
    }

    /**
     * Looks up the project's data source pool by entry id, hands it and the video id to the
     * overlay, then shows the overlay over the dimmed preview.
     */
    public void startVideoProgress(String entryId, Id videoId) {
        final DataSourcePool project = mPPEFulfillment.getProjectDatasourcePool(entryId);
        mVideoProgress.setVideoBitmap(project, videoId);
        showVideoProgress();
    }

    public void updateProgressText(String txt)
    {
        mProgressDescription.setText(txt);
    }

    /**
     * Example: 0.427 becomes 42, because the cast truncates toward zero.
     */
    public void setProgress(float progress)
    {
        //conversion from 0-1 range to 0-100
        mProgressBar.setProgress((int) (progress * 100));
    }

    public void setVideoProgress(float progress)
    {
        mVideoProgress.setProgress(progress);
    }

    private void showVideoProgress()
    {
        mVideoProgress.setVisibility(VISIBLE);
        // Dims the preview to 30% opacity so the overlay reads on top of it; hideVideoProgress
        // restores full opacity.
        mCurrentGroupPreview.setAlpha(0.3F);
        mVideoProgress.bringToFront();
    }
    private void hideVideoProgress()
    {
        // Acts only when the overlay is visible, so repeated calls leave the preview's alpha
        // alone. INVISIBLE keeps the overlay's layout space, unlike the initial GONE.
        if (mVideoProgress.getVisibility() == VISIBLE) {
            mVideoProgress.setVisibility(INVISIBLE);
            mCurrentGroupPreview.setAlpha(1f);
        }
    }

    /**
     * The first call, when no slide-out exists yet, animates immediately. Later calls queue while
     * a slide-out is running and also while the queue is non-empty, so a new bitmap never
     * overtakes bitmaps already waiting. The instance lock is shared with the slide-in end
     * handler.
     */
    public synchronized void displayCurrentPreview(IBitmap bitmap, String text)
    {
        // Animator still running, so add this to the queue
        if (mCurrentOutAnimation != null && (!mCurrentOutAnimation.hasEnded() || mPendingBitmaps.size() != 0))
        {
            mPendingBitmaps.add(new Pair<IBitmap, String>(bitmap, text));
        }
        // animator stopped, start a new animation
        else
        {
            animateNextPreview(bitmap, text);
        }
    }

    /**
     * Slides the current preview out to the left and a new preview carrying nextBitmap in from the
     * right, both by getRight() pixels and with the same duration and interpolator. Each slide's
     * end listener continues the chain.
     */
    private void animateNextPreview(IBitmap nextBitmap, String text)
    {


        // The caption changes as soon as the slide starts, not when it ends.
        if (mShowProductDescription) mProductDescription.setText(text);
        if (mPrepareProgress.getVisibility() == VISIBLE)
        {
            mPrepareProgress.setVisibility(GONE);
        }
        if (mProgressBar != null && mProgressBar.getVisibility() != VISIBLE)
        {
            mProgressBar.setVisibility(VISIBLE);
        }

        // Captured because mCurrentGroupPreview is replaced further down, and the end listener
        // must release the outgoing view.
        final ViewImage imageOut = mCurrentGroupPreview;
        mCurrentOutAnimation = new TranslateAnimation(0.0F, -getRight(), 0.0F, 0.0F);
        mCurrentOutAnimation.setDuration(UIProperties.GetAnimationDuration());
        mCurrentOutAnimation.setInterpolator(UIProperties.GetAnimationInterpolator());

        mCurrentOutAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Posting defers releasing the outgoing bitmap and removing its view until after
                // this animation callback returns.
                mController.post(() -> {
                    IBitmap oldBitmap = imageOut.getBitmapAndNullIt();
                    if (oldBitmap != null) oldBitmap.destroy();
                    mPreviewContentLayout.removeView(imageOut);
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {}
        });
        imageOut.setAnimation(mCurrentOutAnimation);



        mCurrentInAnimation = new TranslateAnimation(getRight(), 0.0F, 0.0F, 0.0F);
        mCurrentInAnimation.setDuration(UIProperties.GetAnimationDuration());
        mCurrentInAnimation.setInterpolator(UIProperties.GetAnimationInterpolator());

        mCurrentInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                mController.post(()-> {
                    // Same lock as displayCurrentPreview, so taking the next queued item cannot
                    // interleave with an append.
                    synchronized (ViewPrepareProgress.this) {
                        // animate Image again if another bitmap is pending
                        if (mPendingBitmaps.size() > 0) {
                            mAnimationFinished = false;
                            Pair<IBitmap, String> bitmapWithTitle = mPendingBitmaps.remove(0);
                            // Starting the next slide from here takes queued previews one at a
                            // time, each after the previous slide-in has ended.
                            animateNextPreview(bitmapWithTitle.first, bitmapWithTitle.second);

                            // animation finished
                            // just show the bitmap in the image
                        } else {
                            mAnimationFinished = true;
                        }

                        // The completion action waits until the queue is empty. It is cleared
                        // after it runs so it fires only once, and a failure is logged instead of
                        // propagated.
                        if (mPendingBitmaps.size() == 0 && mUploadAnimationFinished != null) {
                            Task.create(Exec.inMain(), () -> {
                                mUploadAnimationFinished.run();
                                mUploadAnimationFinished = null;
                                return Result.noValue();
                            }).whenDone(Exec.inMain(), (result) -> {
                                if (result.hasErr()) {
                                    LoggerFactory.getLogger(ViewPrepareProgress.class).warn("failed to show finished Order Dialog", result.getErr().asException());
                                }


                                return Result.noValue();
                            });
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

        // A fresh view for the incoming bitmap. The outgoing one stays in the container until its
        // own slide-out ends, so both are visible during the transition.
        mCurrentGroupPreview = new ViewImage(getContext());
        mCurrentGroupPreview.setId(9999);
        Drawable bgDrawable = mController.getDefaultBackgroundDrawable();
        if (bgDrawable != null) mCurrentGroupPreview.setBackgroundDrawable(bgDrawable);

        mCurrentGroupPreview.setMaxSize(mPPEFulfillment.getPreviewWidth(), mPPEFulfillment.getPreviewHeight());

        mCurrentGroupPreview.setAnimation(mCurrentInAnimation);
        mCurrentGroupPreview.setBitmap(nextBitmap);
        // add new image, and be aware of the animation is already started, as it is depending to the current view group size
        addPreview(mCurrentGroupPreview);

        mVideoProgress.bringToFront();
        // Both slides start together, so the new preview pushes the old one out in parallel.
        mCurrentInAnimation.start();
        mCurrentOutAnimation.start();
    }

    /**
     * Each preview fills the container's width and is centered in it, so the incoming and outgoing
     * views overlap during a slide.
     */
    void addPreview(View view){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mPreviewContentLayout.addView(view, params);

    }

    @Override
    protected void onMeasure(int width, int height)
    {
        // Each measure pass lets the fulfillment recalculate the preview size and applies it to
        // the current preview, so a size change after rotation takes effect. Views that are
        // sliding out keep their old maximum.
        super.onMeasure(width, height);
        // resetting layoutparams when orientation has been changed
        if (mCurrentGroupPreview != null && mPPEFulfillment != null)
        {

            mPPEFulfillment.recalculateSize();
            mCurrentGroupPreview.setMaxSize(mPPEFulfillment.getPreviewWidth(), mPPEFulfillment.getPreviewHeight());
        }
    }

    /**
     * If the last slide-in has already finished with nothing queued, the runnable runs right away
     * on the caller's thread. Otherwise it is stored for the slide-in end handler, and a second
     * call before then replaces the stored one.
     */
    public void setOnUploadAnimationFinishedRunnable(Runnable runnable)
    {
        LoggerFactory.getLogger(ViewPrepareProgress.class).debug("#1234 Finished Upload, now waiting for Animations to end");
        synchronized (ViewPrepareProgress.class)
        {
            if (mAnimationFinished)
            {
                runnable.run();
                LoggerFactory.getLogger(ViewPrepareProgress.class).debug("#1234 Showing dialog from setting Runnable");
            }
            else
                mUploadAnimationFinished = runnable;
        }
    }


    /**
     * Updates all necessary information regarding the preparation/upload process of the articles.
     *
     * @param progress Progress containing current stage, progress in current stage and progress in all stages.
     * @param previousProgress Progress reported before this one.
     */
    public void onProgress(XTCIFulfillmentProcessor.FulfillmentProgress progress, XTCIFulfillmentProcessor.FulfillmentProgress previousProgress)
    {
        // PREPARE drives the video overlay or the bar and UPLOAD drives previews and the bar;
        // other stages change nothing.
        switch (progress.getCurrentStage())
        {
            case PREPARE:
                if (progress instanceof XTCIFulfillmentProcessor.VideoProducerProgress) {
                    XTCIFulfillmentProcessor.VideoProducerProgress vidProgress = (XTCIFulfillmentProcessor.VideoProducerProgress) progress;
                    // artikel wechsel, optimization startet
                    boolean anyOptimizationStarted = false;
                    // A new video starts when its URI differs from the previous report's, or when
                    // the previous report was not a video report. In either case the overlay is
                    // reloaded for that video.
                    if (previousProgress instanceof XTCIFulfillmentProcessor.VideoProducerProgress) {
                        if (!((XTCIFulfillmentProcessor.VideoProducerProgress) progress).getVideoUri().equals(((XTCIFulfillmentProcessor.VideoProducerProgress) previousProgress).getVideoUri())) {
                            anyOptimizationStarted = true;
                        }
                    } else {
                        // no prev. stage, most likely just started
                        anyOptimizationStarted = true;

                    }
                    if (anyOptimizationStarted) {
                        startVideoProgress(vidProgress.getPrjId(), vidProgress.getVideoUri());
                    }
                    // stage finished, dismiss progress
                    if (progress.getProgress() == 100) {
                        hideVideoProgress();
                        updateProgressText(mPrepareMessage);
                    }
                    // setting media progress
                    else {
                        setVideoProgress(progress.getProgress());
                        // TODO percent sign
                        updateProgressText(getContext().getString(R.string.ordering_stage_video_optimized,
                                (int)progress.getProgress()));
                    }
                } else {
                    // A non-video prepare report hides any overlay left from a video, so the plain
                    // bar and prepare message show again.
                    hideVideoProgress();
                    updateProgressText(mPrepareMessage);
                    setProgress(progress.getProgress());
                }
                break;

            case UPLOAD:

                // upload stage will start after optimization finished
                // proper place to show previews for initial upload
                float gP = progress.getProgress();

                // Maps upload progress from 0.5 to 1.0 onto the persisted preview groups. Example
                // with 4 previews and gP 0.75: (75 − 50) × 100 / 50 = 50, divided by 100 / 4 = 25
                // gives 2, and the increment below makes it group 3. gP 0.5 gives group 1 and gP
                // 1.0 gives group 5.
                int groupToIncrease = (int)((gP*100f - 50f)*100/50f/ (100f/mPPEFulfillment.getPersistedPreviewCount()));
                groupToIncrease++; // starting with 1 instead of 0

                // Only a change of group triggers a fetch, so repeated reports inside one group do
                // not fetch another bitmap.
                if (mLastShownUploadGroup != groupToIncrease)
                {
                    Task.create(mPreviewaExec, () -> {
                        Pair<IBitmap, String> current = mPPEFulfillment.getNextBitmapWithProjectId();
                        return Result.ok(current);
                    }).whenDone(Exec.inMain(), (res) -> {
                        // A failed fetch is dropped and the current preview stays.
                        if (res.isOk())
                            displayCurrentPreview(res.get().first, res.get().second);

                        return Result.none();
                    });
                    // Recorded at once, before the fetch completes, so reports arriving while it
                    // runs do not start a second fetch for the same group.
                    mLastShownUploadGroup = groupToIncrease;
                }

                updateProgressText(mUploadMessage);
                setProgress(gP);


                break;
            default:
                break;
        }
    }


    }
