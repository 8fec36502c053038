/*
 * Stacks a header frame at the top and a footer frame at the bottom, with the footer sized as a
 * fraction of the available width and height. The footer fractions depend on the orientation.
 * setup builds both frames on the asyncViewInit path and signals mLoaded. It adds them to this
 * layout through post, which is routed to main.run, and then signals mViewsAdded. Setters and
 * getters wait on mLoaded, while onMeasure checks mViewsAdded and falls back to the default
 * measurement until the frames are attached.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.utils.UtilAnimation;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;
import de.brilaro.core.concurrent.SimpleCondition;

/*
Features:
  -header
  -footer with scalable width & height
 */
public class ViewHeaderFooter extends FrameLayout implements IAsyncLoader{
    ViewGroup mHeader;
    ViewGroup mFooter;
    /**
     * Signaled once both frames exist.
     */
    SimpleCondition mLoaded = new SimpleCondition();
    /**
     * Signaled once both frames are children of this layout, which is when the custom measuring
     * may use them.
     */
    SimpleCondition mViewsAdded = new SimpleCondition();
    /**
     * Footer size as a fraction of the available space, chosen in onMeasure by the current
     * orientation.
     */
    float mFooterPercentHeightLandscape = 0.2f;
    float mFooterPercentHeightPortrait = 0.3f;
    float mFooterPercentWidthLandscape = 0.6f;
    float mFooterPercentWidthPortrait = 1f;

    public ViewHeaderFooter(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }
    public ViewHeaderFooter(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ViewHeaderFooter(@NonNull Context context) {
        this(context, null);
    }

    private void setup(){
        removeAllViews();
        UIController.asyncViewInit(()-> {

            mHeader = new FrameLayout(getContext());
            FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams
                    .WRAP_CONTENT);
            hp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

            mFooter = new FrameLayout(getContext());
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout
                    .LayoutParams.WRAP_CONTENT);
            fp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            // Adding children is handed to post, which this class routes through main.run.
            post(()-> {
                addView(mHeader, hp);
                addView(mFooter,fp);
                mViewsAdded.signal();
            });

            mLoaded.signal();
        });
    }

    public void setHeader(View view) {
        mLoaded.awaitUninterruptibly();
        mHeader.removeAllViews();
        // The header holds only one view: earlier children are removed first.
        mHeader.addView(view);
    }

    public void setFooter(View view) {
        mLoaded.awaitUninterruptibly();
        mFooter.removeAllViews();
        mFooter.addView(view);
        // The footer frame gets a white background and plays an appearance animation for the new
        // view.
        mFooter.setBackgroundColor(Color.WHITE);
        view.setVisibility(VISIBLE);
        UtilAnimation.animateAppearance(view);
    }

    public ViewGroup getFooterFrame() {
        mLoaded.awaitUninterruptibly();
        return mFooter;
    }

    public ViewGroup getHeaderFrame() {
        mLoaded.awaitUninterruptibly();
        return mHeader;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before the frames are attached, plain FrameLayout measuring is used.
        if (!mViewsAdded.isSignaled()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int h = MeasureSpec.getSize(heightMeasureSpec);
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Portrait, 1000x2000: fph 0.3 gives a header 1400 tall and a footer of 1000x600.
        // Landscape, 2000x1000: the header is 800 tall and the footer is 1200x200.
        final float fph = isLandscape ? mFooterPercentHeightLandscape : mFooterPercentHeightPortrait;
        final float fpw = isLandscape ? mFooterPercentWidthLandscape : mFooterPercentWidthPortrait;

        // The header keeps the parent's width spec and gets exactly the height left over above the
        // footer share.
        mHeader.measure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec((int) ((1 - fph) * h), MeasureSpec.EXACTLY));

        mFooter.measure(
                MeasureSpec.makeMeasureSpec((int) (w * fpw), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (h * fph), MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Placement follows the gravity in each frame's params: the header at the top and the
        // footer at the bottom, centered horizontally.
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void isLoaded() {
        mLoaded.awaitUninterruptibly();
    }

    @Override
    public boolean post(Runnable action) {
        // Every posted action runs through main.run, and the method always reports success.
        main.run(action);
        return true;
    }
}
