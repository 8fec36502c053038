/*
 * Shows a help overlay: a dim layer painted into an offscreen bitmap, with the highlights of the
 * provider's page definitions faded in one after another, an info panel placed beside the current
 * highlight, and an optional arrow joining panel and highlight. The constructor builds the
 * children and one fade animation per page definition. onLayout picks the panel's side and records
 * it in mInfoViewPosition, which the arrow view reads when it draws. onDraw schedules the fades
 * only after a sized, visible layout, then keeps redrawing until the last fade ends. update() must
 * run whenever the provider's page list changes, so that animations and page definitions stay
 * index-aligned.
 */
package de.brilaro.cewe.applib.core.ui.help;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.CustomSwitchingAnimation;
import de.brilaro.cewe.applib.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Children are the optional info view, the optional arrow view and the extra views, added in that
 * order, so later ones draw above earlier ones and all of them draw above the overlay painted in
 * onDraw.
 */
public class DynamicHelpView extends ViewGroup implements CustomSwitchingAnimation {

    /**
     * Which side of the highlight the info view occupies, as chosen by onLayout.
     */
    enum InfoViewPosition {
        NONE, LEFT, TOP, RIGHT, BOTTOM
    }

    /**
     * Stays NONE until onLayout assigns a side, and is set back to NONE by update();
     * drawPointingArrow handles NONE in its BOTTOM branch.
     */
    private InfoViewPosition mInfoViewPosition = InfoViewPosition.NONE;

    /**
     * Null when showInfoView is false; every method that touches it checks for null first.
     */
    private DynamicHelpInfoView mInfoView;
    /**
     * Only created when mDrawArrow is true; uses of it are guarded by mDrawArrow rather than by a
     * null check.
     */
    private View mArrowView;
    private boolean mDrawArrow = true;
    private boolean mShowInfoView = true;
    /**
     * Replaced by the list passed to the constructor; a null list would throw in the constructor's
     * loop.
     */
    private List<View> mExtraViews = new ArrayList<View>();

    /**
     * Shared by the highlight drawing, the bitmap copy and the arrow; every change to its alpha or
     * xfermode is undone with resetHighlightPaint, so the next user gets plain antialiased white.
     */
    private Paint mHightlightPaint;
    private Paint mBackgroundPaint;
    /**
     * Scratch object that each getTransformation call overwrites; it is read right after being
     * filled.
     */
    private Transformation mHighlightTransformation;
    /**
     * One fade per page definition, index-aligned with getNextPageInfos(); onDraw reads the fades
     * by the same index, so the list must be rebuilt whenever the page list changes size.
     */
    private List<AlphaAnimation> mHighlightAnimations;
    /**
     * Set by the last fade's listener; while it is false, onDraw keeps scheduling redraws.
     */
    private boolean mLastAnimationFinished = false;
    /**
     * Set when the first fade ends; until then the dim background's alpha follows that fade.
     */
    private boolean mBackgroundAnimationFinished = false;
    /**
     * True until onDraw has scheduled the fades; setupAnimations sets it again, so a new page set
     * fades in afresh.
     */
    private boolean mFirstDraw = true;
    /**
     * Set by the first onLayout with positive size while visible; onDraw waits for it before it
     * schedules the fades.
     */
    private boolean mFirstLayoutPassed = false;

    /**
     * Offscreen layer that everything in onDraw is painted into before one copy to the screen.
     */
    private Bitmap drawingBitmap;
    private Canvas drawingCanvas;

    /**
     * Supplies the current page info, whose highlight bounds drive the layout and the arrow, and
     * the list of page definitions that get highlighted.
     */
    private DynamicHelp.DynamicHelpPageInfoProvider mInfoProvider;

    /**
     * mInfoProvider must be assigned before setupAnimations, because setupAnimations asks it for
     * the page list. Children are added as info view, then arrow, then extras, so the arrow draws
     * over the info view.
     */
    public DynamicHelpView(Context context, DynamicHelp.DynamicHelpPageInfoProvider provider, boolean drawArrow, boolean showInfoView,
                           List<View> additionalViews) {
        super(context);

        // A ViewGroup skips onDraw by default; without this call the overlay would never be
        // painted.
        setWillNotDraw(false);

        mShowInfoView = showInfoView;
        mExtraViews = additionalViews;

        if (mShowInfoView) {
            mInfoView = new DynamicHelpInfoView(context, provider, this);
            mInfoView.setBackgroundResource(R.drawable.uis_editor_help_background);
        }
        mDrawArrow = drawArrow;
        if (mDrawArrow) {
            // Draws through the outer drawPointingArrow, so the arrow uses this view's position
            // state and shared paint.
            mArrowView = new View(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    drawPointingArrow(canvas);
                }
            };
        }
        mInfoProvider = provider;

        if (mShowInfoView) {
            addView(mInfoView);
        }
        if (mDrawArrow) {
            addView(mArrowView);
        }

        mHightlightPaint = new Paint();
        mHightlightPaint.setColor(Color.WHITE);
        mHightlightPaint.setAntiAlias(true);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(Color.BLACK);
        // Dim layer at alpha 200 of 255; onDraw also caps the fading alpha at 200, so the fade
        // never ends darker than this.
        mBackgroundPaint.setAlpha(200);

        mHighlightTransformation = new Transformation();

        setupAnimations();

        for (View extraView : mExtraViews) {
            addView(extraView);
        }
    }

    /**
     * Cancels any earlier fades and creates one per page definition, each going from 0 to 255 over
     * the shared animation duration. The last fade's listener marks the sequence finished, and the
     * first fade's listener marks the background finished. With a single page both jobs fall to
     * one listener, which is why it checks finalI == 0. Nothing is started here; onDraw gives the
     * fades their start times.
     */
    private void setupAnimations() {
        if (mHighlightAnimations != null) {
            for (AlphaAnimation alphaAnimation : mHighlightAnimations) {
                alphaAnimation.cancel();
            }
        }
        mHighlightAnimations = new ArrayList<AlphaAnimation>();
        mLastAnimationFinished = false;

        mFirstDraw = true;

        List<DynamicHelpPageDefinition> pageInfos = mInfoProvider.getNextPageInfos();
        for (int i = 0; i < pageInfos.size(); i++) {
            // The animated value is read back through Transformation.getAlpha and cast straight to
            // a paint alpha, hence the range 0 to 255 instead of 0 to 1.
            AlphaAnimation alpha = new AlphaAnimation(0, 255);
            alpha.setDuration(UIProperties.GetAnimationDuration());
            alpha.setInterpolator(new AccelerateInterpolator());
            mHighlightAnimations.add(alpha);
            if (i == pageInfos.size() - 1) {
                final int finalI = i;
                alpha.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mLastAnimationFinished = true;
                        if (finalI == 0) {
                            mBackgroundAnimationFinished = true;
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            } else if (i == 0) {
                alpha.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mBackgroundAnimationFinished = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    /**
     * Schedules the fade at index pagDefinitionIndex to begin delay milliseconds after the current
     * animation time.
     */
    private void startAnimation(int pagDefinitionIndex, int delay) {
        AlphaAnimation highlightAnim = mHighlightAnimations.get(pagDefinitionIndex);
        highlightAnim.setStartTime(AnimationUtils.currentAnimationTimeMillis() + delay);
    }

    /**
     * Forwarded to the info view; this and the two setters below do nothing when the info view was
     * not created.
     */
    void setButtonNextListener(OnClickListener listener) {
        if (mInfoView != null) {
            mInfoView.setButtonNextListener(listener);
        }
    }

    void setButtonPreviousListener(OnClickListener listener) {
        if (mInfoView != null) {
            mInfoView.setButtonPreviousListener(listener);
        }
    }

    void setOnDismissListener(OnHelpDismissListener onDismissListener) {
        if (mInfoView != null) {
            mInfoView.setOnDismissListener(onDismissListener);
        }
    }

    /**
     * Rebuilds the fades for the provider's current page list and clears mInfoViewPosition. This
     * method requests no layout itself, so until onLayout runs again the arrow is drawn by the
     * NONE branch, which matches BOTTOM. Because mFirstLayoutPassed stays set, the next onDraw
     * restarts the staggered fade.
     */
    void update() {
        setupAnimations();

        mInfoViewPosition = InfoViewPosition.NONE;
        if (mInfoView != null) {
            mInfoView.update();
        }
        if (mDrawArrow) {
            mArrowView.invalidate();
        }
        invalidate();
    }

    /**
     * When the info view exists, any touch outside its hit rect closes it and is consumed without
     * reaching children; the hit rect is in this view's coordinates, the same space as getX and
     * getY. Otherwise the event goes to super, and the non-short-circuit | makes that call always
     * run. The result is true whenever this view is visible, so touches don't fall through while
     * it shows.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean invalidate = getVisibility() == View.VISIBLE;
        if (mInfoView != null) {
            Rect hitRect = new Rect();
            mInfoView.getHitRect(hitRect);
            if (!hitRect.contains((int) ev.getX(), (int) ev.getY())) {
                // a touch outside the info view closes the help
                mInfoView.close();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev) | invalidate;
    }

    /**
     * Nothing is drawn while the canvas has no area.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas.getHeight() > 0 && canvas.getWidth() > 0) {

            // Runs once per page set, after a sized, visible layout; the fades are staggered 300
            // ms apart, so three pages start at 300, 600 and 900 ms from now.
            if (mFirstDraw && mFirstLayoutPassed) {
                List<DynamicHelpPageDefinition> pageInfos = mInfoProvider.getNextPageInfos();
                for (int i = 0; i < pageInfos.size(); i++) {
                    startAnimation(i, 300 * (i + 1));
                }
                mFirstDraw = false;
            }

            // Allocated once at the canvas size and then reused; each later frame clears it
            // instead.
            if (drawingBitmap == null) {
                drawingBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                drawingCanvas = new Canvas(drawingBitmap);
            } else {
                // CLEAR wipes the whole layer to transparent so that the previous frame's dim
                // layer and highlights don't build up; the paint is reset right away because it is
                // shared.
                mHightlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                drawingCanvas.drawRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), mHightlightPaint);
                resetHighlightPaint();
            }

            // While the first fade runs, the dim layer fades with it, capped at 200: a fade value
            // of 127.5 gives alpha 127, and one of 240 gives 200. The size check covers an empty
            // page list.
            if (!mBackgroundAnimationFinished && mHighlightAnimations.size() > 0) {
                mHighlightAnimations.get(0).getTransformation(AnimationUtils.currentAnimationTimeMillis(), mHighlightTransformation);
                mBackgroundPaint.setAlpha(Math.min(200, (int) mHighlightTransformation.getAlpha()));
            }
            drawingCanvas.drawRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), mBackgroundPaint);


            // Each highlight is paired by index with mHighlightAnimations, so this list must be as
            // long as the one setupAnimations saw.
            List<DynamicHelpPageDefinition> pageInfos = mInfoProvider.getNextPageInfos();
            for (int i = 0; i < pageInfos.size(); i++) {
                drawHighlight(pageInfos.get(i), mHighlightAnimations.get(i));
            }

            // The paint was reset after the last highlight, so the layer is copied at full
            // opacity.
            canvas.drawBitmap(drawingBitmap, 0, 0, mHightlightPaint);

            // Redraws continue every frame until the last fade's listener has fired; earlier fades
            // share its duration and start earlier, so they end no later.
            if (!mLastAnimationFinished) {
                invalidate();
            }
        }
    }

    /**
     * Draws one page definition's highlight into the layer, with the paint's alpha set from its
     * fade's current value. The translation by the top padding puts highlight bounds in the same
     * space as the info view and arrow, which also add getPaddingTop. save/restore and
     * resetHighlightPaint keep the translation and the alpha from carrying over to the next
     * highlight.
     */
    private void drawHighlight(DynamicHelpPageDefinition pageDefinition, AlphaAnimation highlightAnim) {

        drawingCanvas.save();
        drawingCanvas.translate(0, getPaddingTop());

        highlightAnim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mHighlightTransformation);

        mHightlightPaint.setAlpha((int) mHighlightTransformation.getAlpha());

        pageDefinition.drawHighlight(drawingCanvas, mHightlightPaint);

        resetHighlightPaint();
        drawingCanvas.restore();
    }

    /**
     * Fills a triangle from the info view toward the current highlight. Its base lies along the
     * info view's facing edge, inset by one padding, and spans the highlight plus 1 dp each way;
     * its tip sits one padding off the highlight's near edge, at the highlight's middle. For LEFT,
     * with highlight left 400, top 100, bottom 200, padding 10 and info view right 380, the base
     * runs from (370, 100 - 1dp) to (370, 200 + 1dp) and the tip is at (390, 150).
     */
    private void drawPointingArrow(Canvas canvas) {
        int padding = UIProperties.GetPadding();
        if (mInfoView != null) {
            Path path = new Path();
            if (mInfoViewPosition == InfoViewPosition.LEFT) {
                path.moveTo(mInfoView.getRight() - padding,
                        mInfoProvider.getPageInfo().getHighlightBoundaries().top - UIProperties.dipToPix(1.0f));
                path.lineTo(mInfoProvider.getPageInfo().getHighlightBoundaries().left - padding, (mInfoProvider.getPageInfo().getHighlightBoundaries().top + mInfoProvider
                        .getPageInfo().getHighlightBoundaries().bottom) / 2.0f);

                path.lineTo(mInfoView.getRight() - padding,
                        mInfoProvider.getPageInfo().getHighlightBoundaries().bottom + UIProperties.dipToPix(1.0f));
            } else if (mInfoViewPosition == InfoViewPosition.RIGHT) {
                path.moveTo(mInfoView.getLeft() + padding,
                        mInfoProvider.getPageInfo().getHighlightBoundaries().top - UIProperties.dipToPix(1.0f));
                path.lineTo(mInfoProvider.getPageInfo().getHighlightBoundaries().right + padding, (mInfoProvider.getPageInfo().getHighlightBoundaries().top + mInfoProvider
                        .getPageInfo().getHighlightBoundaries().bottom) / 2.0f);

                path.lineTo(mInfoView.getLeft() + padding,
                        mInfoProvider.getPageInfo().getHighlightBoundaries().bottom + UIProperties.dipToPix(1.0f));
            } else if (mInfoViewPosition == InfoViewPosition.TOP) {
                // The info view's vertical coordinates include the top padding, while the arrow
                // view's canvas is already shifted down by it in onLayout, so the padding is
                // subtracted here.
                path.moveTo(mInfoProvider.getPageInfo().getHighlightBoundaries().left - UIProperties.dipToPix(1.0f),
                        mInfoView.getBottom() - getPaddingTop() - padding);
                path.lineTo((mInfoProvider.getPageInfo().getHighlightBoundaries().left + mInfoProvider.getPageInfo().getHighlightBoundaries().right) / 2.0f,
                        mInfoProvider.getPageInfo().getHighlightBoundaries().top - padding);

                path.lineTo(mInfoProvider.getPageInfo().getHighlightBoundaries().right + UIProperties.dipToPix(1.0f),
                        mInfoView.getBottom() - getPaddingTop() - padding);
            } else {
                // Reached for BOTTOM and also for NONE, so before any layout the arrow assumes the
                // info view sits below the highlight.
                path.moveTo(mInfoProvider.getPageInfo().getHighlightBoundaries().left - UIProperties.dipToPix(1.0f), mInfoView.getTop() - getPaddingTop() + padding);
                path.lineTo((mInfoProvider.getPageInfo().getHighlightBoundaries().left + mInfoProvider.getPageInfo().getHighlightBoundaries().right) / 2.0f,
                        mInfoProvider.getPageInfo().getHighlightBoundaries().bottom + padding);

                path.lineTo(mInfoProvider.getPageInfo().getHighlightBoundaries().right + UIProperties.dipToPix(1.0f),
                        mInfoView.getTop() - getPaddingTop() + padding);
            }

            // Uses the shared paint in its reset state, so the arrow is opaque white and does not
            // fade with the highlights.
            canvas.drawPath(path, mHightlightPaint);
        }
    }

    /**
     * Paint.reset clears alpha and xfermode along with everything else, so color and antialiasing
     * are set again to match the constructor.
     */
    private void resetHighlightPaint() {
        mHightlightPaint.reset();
        mHightlightPaint.setColor(Color.WHITE);
        mHightlightPaint.setAntiAlias(true);
    }

    /**
     * Picks a side for the info view from the current highlight bounds, in this order: right of
     * the highlight if the measured width fits before r, else left if it fits after l, else above
     * if the full height fits, else below. The chosen side is stored for the arrow. Vertical
     * positions are computed without the top padding and shifted by getPaddingTop in the final
     * layout call.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The gap between highlight and info view is three standard paddings; the arrow and the
        // bottom alignment use single paddings.
        int padding = UIProperties.GetPadding() * 3;

        if (mInfoView != null) {


            // leftSide means there is room to the right of the highlight, and rightSide means room
            // to its left; both compare against the measured width, so onMeasure must have run
            // first.
            boolean leftSide = r - mInfoProvider.getPageInfo().getHighlightBoundaries().right > mInfoView.getMeasuredWidth();
            boolean rightSide = mInfoProvider.getPageInfo().getHighlightBoundaries().left - l > mInfoView.getMeasuredWidth();
            // more then enough
            boolean top = mInfoProvider.getPageInfo().getHighlightBoundaries().top - t + getPaddingTop() > mInfoView.getMeasuredHeight();
            // half is enough
            boolean topHalf = mInfoProvider.getPageInfo().getHighlightBoundaries().top - t + getPaddingTop() > mInfoView.getMeasuredHeight() / 2;
            // More than half the info view's height fits below the highlight; together with
            // topHalf, this allows the info view to be centred on the highlight.
            boolean bottomHalf = b - getPaddingTop() - mInfoProvider.getPageInfo().getHighlightBoundaries().bottom > mInfoView.getMeasuredHeight() / 2;

            int left;
            int right;
            int bottom;
            int ptop;

            // Within a side, the info view is centred on the highlight when half its height fits
            // both above and below: highlight top 100, bottom 200 and height 160 give ptop 70 and
            // bottom 230. If not even the full height fits above, moveUntilItFits finds a top;
            // otherwise the bottom is aligned one padding below the highlight's bottom.
            if (leftSide) {

                // to the right of the highlight
                if ((topHalf) && (bottomHalf)) {
                    left = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().right + padding;
                    right = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().right + padding + mInfoView.getMeasuredWidth();
                    ptop = (int) (mInfoProvider.getPageInfo().getHighlightBoundaries().top + mInfoProvider.getPageInfo().getHighlightBoundaries().bottom) / 2
                            - (mInfoView.getMeasuredHeight() / 2);
                    bottom = (int) (mInfoProvider.getPageInfo().getHighlightBoundaries().top + mInfoProvider.getPageInfo().getHighlightBoundaries().bottom) / 2
                            + (mInfoView.getMeasuredHeight() / 2);

                } else if (!top) {
                    left = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().right + padding;
                    right = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().right + padding + mInfoView.getMeasuredWidth();
                    // The search range leaves out the top padding at both ends of this view's
                    // height.
                    ptop = moveUntilItFits(t + getPaddingTop(), b - getPaddingTop());
                    bottom = ptop + mInfoView.getMeasuredHeight();
                } else {
                    left = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().right + padding;
                    right = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().right + padding + mInfoView.getMeasuredWidth();
                    ptop = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().bottom - mInfoView.getMeasuredHeight() + UIProperties.GetPadding();
                    bottom = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().bottom + UIProperties.GetPadding();
                }

                mInfoViewPosition = InfoViewPosition.RIGHT;

            } else if (rightSide) {

                // to the left of the highlight

                if ((topHalf) && (bottomHalf)) {
                    // Mirrors the branch above, with the info view's right edge three paddings
                    // left of the highlight.
                    left = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().left - padding - mInfoView.getMeasuredWidth();
                    right = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().left - padding;
                    ptop = (int) (mInfoProvider.getPageInfo().getHighlightBoundaries().top + mInfoProvider.getPageInfo().getHighlightBoundaries().bottom) / 2
                            - (mInfoView.getMeasuredHeight() / 2);
                    bottom = (int) (mInfoProvider.getPageInfo().getHighlightBoundaries().top + mInfoProvider.getPageInfo().getHighlightBoundaries().bottom) / 2
                            + (mInfoView.getMeasuredHeight() / 2);
                } else if (!top) {
                    left = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().left - padding - mInfoView.getMeasuredWidth();
                    right = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().left - padding;
                    ptop = moveUntilItFits(t + getPaddingTop(), b - getPaddingTop());
                    bottom = ptop + mInfoView.getMeasuredHeight();
                } else {
                    left = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().left - padding - mInfoView.getMeasuredWidth();
                    right = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().left - padding;
                    ptop = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().bottom - mInfoView.getMeasuredHeight() + UIProperties.GetPadding();
                    bottom = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().bottom + UIProperties.GetPadding();

                }

                mInfoViewPosition = InfoViewPosition.LEFT;

            } else if (top) {
                // on top

                ptop = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().top - padding - mInfoView.getMeasuredHeight();
                // Centred horizontally on the highlight and ending three paddings above it:
                // highlight left 100, right 300 and width 230 give left 85 and right 315.
                bottom = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().top - padding;
                left = (int) (mInfoProvider.getPageInfo().getHighlightBoundaries().left + mInfoProvider.getPageInfo().getHighlightBoundaries().right) / 2
                        - (mInfoView.getMeasuredWidth() / 2);
                right = (int) (mInfoProvider.getPageInfo().getHighlightBoundaries().left + mInfoProvider.getPageInfo().getHighlightBoundaries().right) / 2
                        + (mInfoView.getMeasuredWidth() / 2);

                mInfoViewPosition = InfoViewPosition.TOP;
            } else {

                // on bottom

                ptop = moveUntilItFits(t + getPaddingTop(), b - getPaddingTop());
                // The top comes from moveUntilItFits, whose search starts at the highlight's top.
                bottom = ptop + mInfoView.getMeasuredHeight();

                left = (int) (mInfoProvider.getPageInfo().getHighlightBoundaries().left + mInfoProvider.getPageInfo().getHighlightBoundaries().right) / 2
                        - (mInfoView.getMeasuredWidth() / 2);
                right = (int) (mInfoProvider.getPageInfo().getHighlightBoundaries().left + mInfoProvider.getPageInfo().getHighlightBoundaries().right) / 2
                        + (mInfoView.getMeasuredWidth() / 2);

                mInfoViewPosition = InfoViewPosition.BOTTOM;
            }

            // ptop and bottom were computed without the top padding; both are shifted by it here.
            mInfoView.layout(left, ptop + getPaddingTop(), right, bottom + getPaddingTop());
        }

        if (mDrawArrow) {
            // Covers the whole view shifted down by the top padding, which is the space
            // drawPointingArrow works in.
            mArrowView.layout(l, t + getPaddingTop(), r, b + getPaddingTop());
        }

        for (View extraView : mExtraViews) {
            // Extra views fill the full width and height from 0, without the top padding.
            extraView.layout(l, 0, r, b);
        }

        // Only a sized, visible layout lets onDraw start the fades; a layout while hidden or empty
        // leaves them waiting.
        if ((r > 0) && (b > 0) && (getVisibility() == View.VISIBLE)) {
            mFirstLayoutPassed = true;
        }

        // Redraws so the overlay reflects the new positions.
        invalidate();
    }

    // shifts the highlight's top step by step until the info view fits between start and end
    private int moveUntilItFits(int start, int end) {
        int moveToStart = (int) mInfoProvider.getPageInfo().getHighlightBoundaries().top;
        int maxDepth = 0;

        boolean move = false;
        boolean reverse = false;

        if (mInfoView != null) {
            // The flags are computed before each step, so the loop exits right after a pass in
            // which both held and nothing moved.
            while (((!move) || (!reverse)) && (maxDepth <= 5000)) {

                move = start < moveToStart;
                reverse = end > (mInfoView.getMeasuredHeight() + moveToStart);

                if (!reverse) {
                    moveToStart--;
                } else if (!move) {
                    moveToStart++;
                }
                maxDepth++;
            }
        }

        return moveToStart;

    }

    /**
     * Drops the offscreen layer so that the next onDraw allocates one that matches the new canvas
     * size.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawingBitmap = null;
        drawingCanvas = null;
    }

    /**
     * Measures the info view with UNSPECIFIED specs carrying 230 dp by 160 dp, so it picks its own
     * size; onLayout relies on those measured sizes. Extra views receive the same specs this view
     * got.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = UIProperties.dipToPix(160.0f);
        int maxWidth = UIProperties.dipToPix(230.0f);

        if (mInfoView != null) {
            mInfoView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.UNSPECIFIED));
        }

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

        for (View extraView : mExtraViews) {
            extraView.measure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * Supplies no animation for appearing or disappearing, whatever the value of reverse.
     */
    @Override
    public Animation getAppearAnimation(Context context, boolean reverse) {
        return null;
    }

    @Override
    public Animation getDisappearAnimation(Context context, boolean reverse) {
        return null;
    }

}
