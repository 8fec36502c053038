/*
 * Hosts a scroll view with a content column, a loading spinner and a price disclaimer strip pinned
 * to the bottom of the screen. setup inflates the layout through UIController.asyncViewInit, adds
 * the views through main.run and then signals mLoaded. Most public methods block on mLoaded, and
 * setWaiting queues its work on it, so callers may use the page before inflation has finished.
 * Scroll events feed a debounced check that slides the disclaimer in or out. Showing the strip
 * adds its height to the content's bottom padding, and hiding it removes that height again.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.views.scrollviews.FixedScrollView;
import de.brilaro.android.views.scrollviews.ScrollViewListenerItf;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.applib.core.utils.VisibilityChecker;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.scrollstuff.SnapLines;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.TriggerCondition;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewChoicePageLayout extends RelativeLayout implements IParentScrollController,IAsyncLoader{
    ViewGroup mMainLayout;
    FixedScrollView mScrollview;
    FrameLayout mContentFrame;
    LinearLayout mContent;
    HtmlTextView mDisclaimerView;
    ProgressBar mWaitingView;
    /**
     * Gate for the async inflation: awaited by accessors, with deferred work queued through then()
     * and handed to main::run.
     */
    TriggerCondition mLoaded = new TriggerCondition(main::run);
    TranslateAnimation mAnim;
    /**
     * When false, the disclaimer stays shown even at the top of the scroll view.
     */
    boolean mIsHidingDisclaimerAllowed = true;
    /**
     * Counter for debouncing disclaimer checks: only the most recently scheduled check may act.
     */
    AtomicInteger mDisclaimerShowHideSeq =new AtomicInteger();
    VisibilityChecker mVisibilityChecker = new VisibilityChecker(this) {
        @Override
        protected void onVisibilityChanged(boolean isVisible) {
            // INVISIBLE rather than GONE, so the content keeps its layout space while hidden.
            mContent.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        protected boolean runVisibilityCheck() {
            return false;
        }
    };

    public ViewChoicePageLayout(@NonNull Context context) {
        super(context);
        setup();
    }

    private void setup(){
        removeAllViews();
        UIController.asyncViewInit(()->{
            try{
                // Inflating with a null parent leaves the layout unattached; it is added to this
                // layout later, inside main.run.
                mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.start_scrollview_and_content, null);
                mScrollview = mMainLayout.findViewById(R.id.scrollview);
                mContentFrame = mMainLayout.findViewById(R.id.content_frame);
                mContent = mMainLayout.findViewById(R.id.content);
                mWaitingView = mMainLayout.findViewById(R.id.waiting);
                mDisclaimerView = (HtmlTextView) LayoutInflater.from(getContext()).inflate(R.layout.start_disclaimer, null);
                mContent.setVisibility(View.VISIBLE);
                // Layout params for the disclaimer strip, placing it at the bottom over the scroll
                // view.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_BOTTOM);
                main.run(()->{
                    addView(mMainLayout, new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));
                    addView(mDisclaimerView,params);
                    mDisclaimerView.setVisibility(View.GONE);
                    // Every scroll change schedules a new disclaimer check.
                    mScrollview.addOnScrollChangedListener((l, t, oldl, oldt) -> {
                        setDisclaimerVisibility();
                    });
                });
                mLoaded.signal();
            }finally {
                // Resets the running thread's priority to normal, whether or not inflation throws.
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            }
        });
    }

    public void setWaiting(boolean isWaiting) {
        // Runs once loading is done, so a call made during inflation is not lost.
        mLoaded.then(
                ()-> {
                    if(isWaiting){
                        mWaitingView.setVisibility(View.VISIBLE);
                        // The spinner and the scroll view swap places: exactly one of them is
                        // visible.
                        mScrollview.setVisibility(View.GONE);
                    }else {
                        mWaitingView.setVisibility(View.GONE);
                        mScrollview.setVisibility(View.VISIBLE);
                    }
                }
        );
    }

    public FrameLayout getOuterContentFrame(){
        mLoaded.awaitUninterruptibly();
        return mContentFrame;
    }

    private void setDisclaimerVisibility() {
        // Blocks until loaded, since the check reads the scroll view and the disclaimer view.
        mLoaded.awaitUninterruptibly();
        final int id = mDisclaimerShowHideSeq.incrementAndGet();
        // Debounce: three fast scroll events get ids 1, 2 and 3. When the first two delayed
        // runnables fire 100 ms later they see 3 and return, so only the last one acts.
        postDelayed(()->{
            if(mDisclaimerShowHideSeq.get()!=id){
                //do not do anything, if the value changed! This happens if we scroll fast
                return;
            }
            // Shows the strip if hiding is not allowed, or if the view is scrolled away from the
            // top and the disclaimer text is not empty. Otherwise, such as at scrollY 0, it hides
            // the strip.
            if((!mIsHidingDisclaimerAllowed ||
                    (mScrollview.getScrollY()!=0 && !mDisclaimerView.getText().toString().isEmpty()))){
                showDisclaimer();
            }else{
                hideDisclaimer();
            }
        }, 100
        );

    }

    @Override
    public void setMinimumHeight(int minheight) {
        mLoaded.awaitUninterruptibly();
        mContent.setMinimumHeight(minheight);
    }

    public int getContentScrollY() {
        // Does not wait for loading: it returns 0 while the scroll view does not exist yet.
        return mScrollview==null ? 0 : mScrollview.getScrollY();
    }

    public void setDisclaimerConfig(DisclaimerConfig disclaimer, boolean isHidingDisclaimerAllowed) {
        if (disclaimer == null) {
            return;
        }
        mIsHidingDisclaimerAllowed = isHidingDisclaimerAllowed;
        // Waits for loading on a forked task so the caller is not blocked. If that wait is
        // interrupted, the config is dropped.
        Forked.fork(
                ()->{
                    try {
                        mLoaded.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    setDisclaimerConfig(mDisclaimerView, disclaimer);
                    // Re-evaluates visibility now that the text may have changed from empty to
                    // non-empty.
                    post(()-> {
                        setDisclaimerVisibility();
                    });
                });
    }

    public static void setDisclaimerConfig(TextView disclaimerView, DisclaimerConfig disclaimer) {
        if(disclaimer ==null){
            return;
        }
        UIController uiController = (UIController) UIController.getInstance(disclaimerView.getContext());
        // The text is computed on the calling thread, while the view is updated through a
        // main-looper post.
        String text = PriceDisclaimer.getPriceDisclaimer(uiController, disclaimer.getDisclaimerType(), true);

        new Handler(Looper.getMainLooper()).post(()-> {
            if (disclaimerView != null) {
                disclaimerView.setText(text);
                // Type NONE removes the click handler. Any other type opens the price list with
                // the config's categories and preselected article category.
                if (disclaimer.getDisclaimerType() == PriceDisclaimer.DisclaimerType.NONE) {
                    disclaimerView.setOnClickListener(null);
                } else {
                    disclaimerView.setOnClickListener(v -> ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, uiController, "Coming from startscreen", disclaimer.getPriceListCategoriesToShowInPriceList(), disclaimer.getArticleCategoryToSelectInPriceList(), null));
                }
            }
        });
    }

    private void showDisclaimer(){
        // Waits for loading before the views are touched.
        isLoaded();
        // Already visible: no new animation starts and no padding is added again.
        if(mDisclaimerView.getVisibility()==View.VISIBLE)
            return;
        // Slides the strip up from its own measured height below to its resting place.
        TranslateAnimation anim = new TranslateAnimation(
                0,
                0,
                mDisclaimerView.getMeasuredHeight(),
                0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {/*n.a.*/}
            @Override public void onAnimationRepeat(Animation animation) {/*n.a.*/}
            @Override
            public void onAnimationEnd(Animation animation) {
                // After the slide, the strip's height is added to the bottom padding so the last
                // content can scroll clear of the strip.
                mContent.setPadding(
                        mContent.getPaddingLeft(),
                        mContent.getPaddingTop(),
                        mContent.getPaddingRight(),
                        mContent.getPaddingBottom() + mDisclaimerView.getHeight()
                );
            }
        });
        // Remembered so hideDisclaimer can cancel a show animation that is still running.
        mAnim = anim;
        UIProperties.SetDefaultSettingsAnimation(anim);
        mDisclaimerView.startAnimation(anim);
        mDisclaimerView.setVisibility(View.VISIBLE);
    }

    private void hideDisclaimer(){
        // Already gone: no animation runs and no padding is removed, which pairs each subtraction
        // with an earlier addition.
        if(mDisclaimerView.getVisibility()==View.GONE)
            return;
        if(mAnim!=null){
            mAnim.cancel();
        }
        TranslateAnimation anim = new TranslateAnimation(
                0,
                0,
                0,
                mDisclaimerView.getMeasuredHeight()
        );
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {/*n.a.*/}
            @Override public void onAnimationRepeat(Animation animation) {/*n.a.*/}
            @Override
            public void onAnimationEnd(Animation animation) {
                // Takes back the padding that showDisclaimer added.
                mContent.setPadding(
                        mContent.getPaddingLeft(),
                        mContent.getPaddingTop(),
                        mContent.getPaddingRight(),
                        mContent.getPaddingBottom() - mDisclaimerView.getHeight()
                );
            }
        });
        UIProperties.SetDefaultSettingsAnimation(anim);
        mDisclaimerView.startAnimation(anim);
        // Set to GONE at once; the started animation still plays the slide-down.
        mDisclaimerView.setVisibility(View.GONE);
    }

    public ViewGroup getContent() {
        mLoaded.awaitUninterruptibly();
        return mContent;
    }
    public ViewGroup getScrollview() {
        mLoaded.awaitUninterruptibly();
        return mScrollview;
    }

    /**
     * This adds the view ON TOP of content, not into content. This is for adding custom stuff!
     * @param view
     * @param params
     */
    public void addDecorView(View view, FrameLayout.LayoutParams params){
        mLoaded.awaitUninterruptibly();
        mContentFrame.addView(view,params);
    }

    public void addViewToContent(View view, ViewGroup.LayoutParams params){
        // Adding content ends the waiting state: the spinner is hidden and the scroll view is
        // shown.
        setWaiting(false);
        mLoaded.awaitUninterruptibly();

        LinearLayout.LayoutParams linearParams ;
        // Margin params are turned into LinearLayout params so the margins carry over into the
        // vertical content column. Other params are passed on unchanged.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            linearParams = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
            mContent.addView(view, linearParams);
        }
        else {
            mContent.addView(view, params);
        }

    }

    @Override
    public void isLoaded() {
        mLoaded.awaitUninterruptibly();
    }

    @Override
    public void scrollToPosition(int x, int y, boolean animated){
        isLoaded();
        if(animated){
            // Two separate animators run in parallel for 500 ms on the scrollY and scrollX
            // properties.
            ObjectAnimator.ofInt(mScrollview,"scrollY", y)
                    .setDuration(500).start();
            ObjectAnimator.ofInt(mScrollview,"scrollX", x)
                    .setDuration(500).start();
        }else{
            mScrollview.scrollTo(x,y);
        }
    }

    public void setSnapLines(SnapLines.SnapLineProvider snapLineProvider){
        isLoaded();
        // SnapLines receives both scroll changes and touch events from the scroll view.
        SnapLines snapLines = new SnapLines(mScrollview, 1, snapLineProvider);
        mScrollview.addOnScrollChangedListener(new ScrollViewListenerItf.ScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                snapLines.onScroll( l,  t,  oldl,  oldt);
            }
        });
        // Replaces any touch listener the scroll view already had. Each call also adds one more
        // scroll listener.
        mScrollview.setOnTouchListener(snapLines::onTouch);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attach and detach are forwarded so the visibility checker can follow the window
        // lifecycle.
        mVisibilityChecker.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mVisibilityChecker.onDetachedFromWindow();
    }


}
