/*
 * Full-screen overlay that grows a thumbnail into a swipeable pager of images over a fading
 * background, with a page indicator, an optional caption and a floating action button. The
 * constructor builds the view tree: a black background layer, a custom center layout holding the
 * pager, indicator and caption, and the action button near the bottom-right corner.
 * zoomImageFromThumb gives the ids to the adapter and registers a loaded listener. When the
 * adapter reports the first preview of that same id list, startZoom animates the center layout
 * from the thumbnail's bounds to the content area. closeZoomedImage, also reached by a back press,
 * animates back to the bounds and scale that startZoom stored, then hides the overlay.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.viewpagerindicator.CirclePageIndicator;
import com.brilaro.wdg.Color;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.R;

import java.util.List;

import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

public class ExpandedViewPager extends ViewGroup {

    /**
     * Length of both the open and close animations, read from the platform's short animation time.
     */
    private int mShortAnimationDuration;
    /**
     * Thumbnail rectangle after aspect correction, relative to the content view; startZoom sets it
     * and closeZoomedImage animates back to it.
     */
    private Rect mStartBounds = new Rect();
    private Rect mFinalBounds = new Rect();
    /**
     * Scale at which the center layout matches the thumbnail; the close animation reuses it as its
     * target.
     */
    private float mStartScale = 0f;
    /**
     * Running open or close animation, cancelled before a new one starts and cleared by their end
     * and cancel listeners.
     */
    private Animator mCurrentAnimator;
    private UIController mController;
    private View mThumbView;
    private ViewPager mViewPager;
    private FloatingActionButton mViewActionBtn;
    private ExpandedViewPagerAdapter mAdapter;
    private ViewGroup mCenterLayout;
    private LinearLayout mBackground;
    /**
     * True from zoomImageFromThumb until closeZoomedImage; it blocks a second open and decides
     * whether a back press is consumed.
     */
    private boolean mIsZoomed = false;
    private TextView mOptionalText;
    private boolean mClickToCloseEnabled = true;
    /**
     * toString of the id list being shown; startZoom ignores adapter callbacks whose string
     * differs, and closing resets it to "".
     */
    private String mCurrentId = "";
    /**
     * -1 means no color resource was given, so setActionButtonEnabled leaves the tint alone.
     */
    private int mColorEnabled = -1;
    private int mColorDisabled = -1;

    public ExpandedViewPager(UIController controller) {
        super(controller.getContext());
        mController = controller;
        mShortAnimationDuration = controller.getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        mViewPager = new ViewPager(controller.getContext());
        mAdapter = new ExpandedViewPagerAdapter(controller);
        mViewPager.setAdapter(mAdapter);
        //put to center layout
        final CirclePageIndicator indicator =
                new CirclePageIndicator(mController.getContext());
        indicator.setPadding(0, UIProperties.dipToPix(5), 0, 0);
        Resources res = getContext().getResources();
        // Unselected indicator dots use the fg_80 color at alpha 128; the selected dot uses the
        // same color fully opaque.
        int bandColor = res.getColor(R.color.fg_80);
        int bandColorContrary = Color
                .argb(128, Color.red(bandColor), Color.green(bandColor), Color.blue(bandColor));
        indicator.setPageColor(bandColorContrary);
        indicator.setFillColor(bandColor);
        indicator.setCentered(true);
        indicator.setViewPager(mViewPager);

        mOptionalText = new TextView(getContext());
        mOptionalText
                .setPadding(UIProperties.GetMargin(), 0, UIProperties.GetMargin(),
                        UIProperties.GetMargin());
        mOptionalText
                .setTextColor(getContext().getResources().getColor(R.color.fg_80));
        mOptionalText.setGravity(Gravity.CENTER_HORIZONTAL);

        // Lays out the pager over the full area and stacks the indicator and caption directly
        // under the current page's preview image, not at the screen bottom.
        mCenterLayout = new ViewGroup(mController.getContext()) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                // Vertical offset that centers the pager; because onMeasure gives the pager this
                // layout's full height, it is usually zero.
                int translationY = (bottom - top - mViewPager.getMeasuredHeight()) / 2;
                mViewPager.layout(left, top + translationY, right, bottom + translationY);
                // The adapter records this bottom when the page is laid out and returns 0 before
                // that. Example: bottom 800 with a 60 px indicator puts the caption at 860.
                int bottomOfView =
                        mAdapter.getBottomOfView(mViewPager.getCurrentItem()) + translationY;
                indicator.layout(left, bottomOfView, right,
                        bottomOfView + indicator.getMeasuredHeight());
                int bottomOfIndicator = bottomOfView + indicator.getMeasuredHeight();
                mOptionalText.layout(left, bottomOfIndicator, right,
                        bottomOfIndicator + mOptionalText.getMeasuredHeight());
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                // Every child gets an exact spec: the pager fills the area, the indicator is 20dp
                // tall and the caption 60dp.
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);

                int newWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                int newHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

                mViewPager.measure(newWidthSpec, newHeightSpec);
                indicator.measure(newWidthSpec,
                        MeasureSpec.makeMeasureSpec(UIProperties.dipToPix(20),
                                MeasureSpec.EXACTLY));
                mOptionalText.measure(newWidthSpec,
                        MeasureSpec.makeMeasureSpec(UIProperties.dipToPix(60),
                                MeasureSpec.EXACTLY));
                setMeasuredDimension(width, height);
            }
        };
        mCenterLayout.addView(mViewPager,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCenterLayout.addView(indicator,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mCenterLayout.addView(mOptionalText,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

//Background on click close zoomedImage
        mCenterLayout.setOnClickListener(view -> {
            if (mClickToCloseEnabled) {
                closeZoomedImage();
            }
        });

        // Hidden until the zoom animation's onAnimationStart makes it visible.
        setVisibility(View.GONE);
        mBackground = new LinearLayout(controller.getContext());
        // Opaque black layer kept at alpha 0 and faded to 1 by the zoom; the alpha setter needs
        // Honeycomb or later.
        mBackground.setBackgroundColor(Color.argb(255, 0, 0, 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mBackground.setAlpha(0);
        }
        // Order of addView sets the stacking: background at the bottom, pages above it, action
        // button on top.
        addView(mBackground,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mCenterLayout,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The button stays hidden until setActionButtonVisibility shows it.
        mViewActionBtn = new FloatingActionButton(mController.getContext());
        mViewActionBtn.setVisibility(View.GONE);
        mViewActionBtn.setImageDrawable(ContextCompat.getDrawable(mController.getContext(),
                de.brilaro.android.filepicker.R.drawable.ic_arrow_forward_white_24dp));
        addView(mViewActionBtn);
    }


    public void setOptionalSubtext(String text) {
        mOptionalText.setText(text);
    }

    public void setOptionalSubtext(int res) {
        mOptionalText.setText(res);
    }

    /**
     * Color and resource go to the background layer, so the overlay can be recolored while the
     * fade animations still act on that layer.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackground.setBackgroundColor(color);
    }

    @Override
    public void setBackgroundResource(int resource) {
        mBackground.setBackgroundResource(resource);
    }

    public void setImagePadding(int left, int top, int right, int bottom) {
        mAdapter.setImagePadding(left, top, right, bottom);
    }

    public void setClickToCloseEnabled(boolean enabled) {
        mClickToCloseEnabled = enabled;
    }

    public void setActionButtonVisibility(int visibility) {
        mViewActionBtn.setVisibility(visibility);
    }


    /**
     * Takes a color resource id, resolved through ContextCompat, not an ARGB value.
     */
    public void setColorActionButton(int color) {
        mViewActionBtn.setBackgroundTintList(
                ColorStateList.valueOf(
                        ContextCompat.getColor(mController.getContext(), color)));
    }

    /**
     * Keeps both resource ids for setActionButtonEnabled and applies the enabled color right away.
     */
    public void setColorActionButton(int colorEnabled, int colorDisabled) {
        mColorEnabled = colorEnabled;
        mColorDisabled = colorDisabled;
        mViewActionBtn.setBackgroundTintList(
                ColorStateList.valueOf(
                        ContextCompat.getColor(mController.getContext(), colorEnabled)));
    }

    public void setIconActionButton(int iconRef) {
        mViewActionBtn.setImageDrawable(
                ContextCompat.getDrawable(mController.getContext(), iconRef));
    }

    public void setOnClickActionButton(OnClickListener listener) {
        mViewActionBtn.setOnClickListener(listener);
    }

    /**
     * Only after the two-color setter has stored a color does toggling the enabled state also
     * change the tint.
     */
    public void setActionButtonEnabled(boolean enabled) {
        mViewActionBtn.setEnabled(enabled);
        if (!enabled && mColorDisabled != -1) {
            setColorActionButton(mColorDisabled);
        } else if (enabled && mColorEnabled != -1) {
            setColorActionButton(mColorEnabled);
        }
    }

    /**
     * "Zooms" in a thumbnail view by showing the given images in a pager and
     * animating its bounds from the thumbnail to the entire content area once
     * the first preview has been loaded.
     *
     * @param thumbView The thumbnail view to zoom in.
     */
    @TargetApi(14)
    public void zoomImageFromThumb(final View thumbView, List<Id> idList) {
        // While zoomed, further calls do nothing until closeZoomedImage runs.
        if (mIsZoomed) {
            return;
        }
        // Raises this overlay above its siblings so it covers the thumbnail's screen.
        bringToFront();

        // setIdList clears the adapter's loaded flag so the listener can fire for this list.
        // Because getItemPosition returns POSITION_NONE, the notify rebuilds every page.
        mAdapter.setIdList(idList);
        mAdapter.notifyDataSetChanged();
        if (!idList.isEmpty()) {
            // Always reopens on the first page.
            mViewPager.setCurrentItem(0);
        }
        mIsZoomed = true;

        mThumbView = thumbView;

        SourceManager.getDSP()
                .setCache(VFS.getCache());
        if (idList != null) {
            // The adapter passes back its own list's toString; since it is the same list instance,
            // the strings match for this open.
            mCurrentId = idList.toString();
            // The animation starts only after the first preview of this list has loaded, not here.
            mAdapter.setOnLoadedListener(id -> startZoom(thumbView, id));
        }
    }

    private void startZoom(View thumbView, String id) {
        // Drops callbacks for a list that is no longer current, for example after closeZoomedImage
        // reset the id to "".
        if (!mCurrentId.equals(id)) {
            return;
        }

        // A cancelled close animation hides the overlay; the new set's onAnimationStart makes it
        // visible again.
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        // Calculate the starting and ending bounds for the zoomed-in image.
        mStartBounds.setEmpty();
        mFinalBounds.setEmpty();
        Rect bounds = new Rect();
        Point globalOffset = new Point();
        // The start bounds are the global visible rectangle of the thumbnail,
        // and the final bounds are the global visible rectangle of the container
        // view. Also set the container view's offset as the origin for the
        // bounds, since that's the origin for the positioning animation
        // properties (X, Y).
        thumbView.getGlobalVisibleRect(mStartBounds);
        mController.getContentView().getGlobalVisibleRect(bounds, globalOffset);
        // Both rectangles are shifted by the same offset, so they share the content view's origin
        // for the X and Y animations.
        mStartBounds.offset(-globalOffset.x, -globalOffset.y);
        bounds.offset(-globalOffset.x, -globalOffset.y);


        // Adjust the start bounds to be the same aspect ratio as the final
        // bounds using the "center crop" technique. This prevents undesirable
        // stretching during the animation. Also calculate the start scaling
        // factor (the end scaling factor is always 1.0).
        if ((float) bounds.width() / bounds.height()
                > (float) mStartBounds.width() / mStartBounds.height()) {
            // Extend start bounds horizontally
            mStartScale = (float) mStartBounds.height() / bounds.height();
            // Example: a 200x200 thumbnail and 1000x2000 content give 0.5 > 1 false, so the else
            // branch runs. The scale is 200/1000 = 0.2 and the start height is 400, so top and
            // bottom move out by 100. The start bounds become 200x400, the same ratio as the
            // content.
            float startWidth = mStartScale * bounds.width();
            float deltaWidth = (startWidth - mStartBounds.width()) / 2;
            // The float deltas are truncated toward zero when they are written back into the
            // integer rectangle.
            mStartBounds.left -= deltaWidth;
            mStartBounds.right += deltaWidth;
        } else {
            // Extend start bounds vertically
            mStartScale = (float) mStartBounds.width() / bounds.width();
            float startHeight = mStartScale * bounds.height();
            float deltaHeight = (startHeight - mStartBounds.height()) / 2;
            mStartBounds.top -= deltaHeight;
            mStartBounds.bottom += deltaHeight;
        }

        // A top-left pivot makes scaling grow from the animated X and Y corner, so the scaled
        // layout fills exactly the interpolated bounds.
        mCenterLayout.setPivotX(0f);
        mCenterLayout.setPivotY(0f);

        // Animate position, scale and alpha in parallel from the thumbnail
        // to the content area.
        AnimatorSet set = new AnimatorSet();
        // Position, scale and the three fades all run together over the same duration.
        set.play(ObjectAnimator.ofFloat(mCenterLayout, View.X, mStartBounds.left, bounds.left))
                .with(ObjectAnimator
                        .ofFloat(mCenterLayout, View.Y, mStartBounds.top, bounds.top))
                .with(ObjectAnimator
                        .ofFloat(mCenterLayout, View.SCALE_X, mStartScale, 1f))
                .with(ObjectAnimator
                        .ofFloat(mCenterLayout, View.SCALE_Y, mStartScale, 1f))
                .with(ObjectAnimator
                        .ofFloat(mBackground, View.ALPHA, 0f, 1f))
                .with(ObjectAnimator
                        .ofFloat(mCenterLayout, View.ALPHA, 0f, 1f))
                .with(ObjectAnimator
                        .ofFloat(mViewActionBtn, View.ALPHA, 0f, 1f));

        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The overlay shows only once a preview exists, so nothing appears while loading.
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCurrentAnimator = null;
                // A cancelled zoom leaves the background and pages transparent; the close
                // animation then fades the background from that alpha.
                mBackground.setAlpha(0);
                mCenterLayout.setAlpha(0);

            }
        });
        set.start();
        mCurrentAnimator = set;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mBackground.layout(l, t, r, b);
        mCenterLayout.layout(l, t, r, b);

        // The button sits 40dp from the right and bottom edges. Example: with r = 1080, a 150 px
        // button and 40dp = 120 px, its left edge is at 810.
        int layLeft = r - mViewActionBtn.getMeasuredWidth() - UIProperties.dipToPix(40);
        int layTop = b - mViewActionBtn.getMeasuredHeight() - UIProperties.dipToPix(40);
        mViewActionBtn.layout(layLeft, layTop,
                layLeft + mViewActionBtn.getMeasuredWidth(),
                layTop + mViewActionBtn.getMeasuredHeight());
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mBackground.measure(widthMeasureSpec, heightMeasureSpec);
        mCenterLayout.measure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // AT_MOST lets the button keep its own size instead of stretching to the overlay.
        int newWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int newHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        mViewActionBtn.measure(newWidthSpec, newHeightSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns true when the press was used to close the zoom, false when the caller should handle
     * it.
     */
    public boolean onBackButtonPress() {
        if (mIsZoomed) {
            closeZoomedImage();
            return true;
        }
        return false;
    }

    @TargetApi(14)
    public void closeZoomedImage() {
        // State is cleared first, so a preview that arrives late fails startZoom's id check and
        // cannot reopen the overlay.
        mIsZoomed = false;
        mCurrentId = "";
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
        // Stops the adapter's most recent preview task.
        mAdapter.interrupt();

        // Animate back to the start bounds and fade out the background
        // and the action button.
        AnimatorSet set = new AnimatorSet();
        // Single-value animators run from each property's current value, so a close during the
        // zoom reverses from wherever it is. Before any zoom, the target is the empty rectangle
        // with scale 0. The pages' alpha is not animated; they disappear when the overlay becomes
        // GONE.
        set.play(ObjectAnimator
                .ofFloat(mCenterLayout, View.X, mStartBounds.left))
                .with(ObjectAnimator
                        .ofFloat(mCenterLayout, View.Y,mStartBounds.top))
                .with(ObjectAnimator
                        .ofFloat(mCenterLayout, View.SCALE_X, mStartScale))
                .with(ObjectAnimator
                        .ofFloat(mCenterLayout, View.SCALE_Y, mStartScale))
                .with(ObjectAnimator
                        .ofFloat(mBackground, View.ALPHA, mBackground.getAlpha(), 0f))
                .with(ObjectAnimator
                        .ofFloat(mViewActionBtn, View.ALPHA, mViewActionBtn.getAlpha(), 0f));

        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Makes the thumbnail fully opaque again once the overlay is gone.
                if (mThumbView != null) {
                    mThumbView.setAlpha(1f);
                }

                setVisibility(View.GONE);
                mCurrentAnimator = null;

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancelling also hides the overlay, as when startZoom cancels this animation to
                // open again.
                if (mThumbView != null) {
                    mThumbView.setAlpha(1f);
                }
                setVisibility(View.GONE);
                mCurrentAnimator = null;

            }
        });
        set.start();
        mCurrentAnimator = set;

    }
}
