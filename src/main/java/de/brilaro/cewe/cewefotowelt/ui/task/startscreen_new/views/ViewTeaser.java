/*
 * A teaser header view whose layout is inflated through UIController.asyncViewInit rather than in
 * the constructor. A condition is signalled at the end of that setup, and every accessor and
 * setter calls isLoaded first: it waits for the parent's own loading, then for this condition.
 * Setup attaches an image-loaded listener, and the view stays invisible until the first small
 * image arrives. Measuring always ends with an exact height, taken from an enclosing
 * FixedScrollView two levels up once that view has been measured.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.scrollviews.FixedScrollView;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.UtilAnimation;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;
import de.brilaro.core.concurrent.SimpleCondition;

import std.annotations.InMain;

public class ViewTeaser extends ViewHeaderFooter implements IAsyncLoader {

    ImageView mBrandFlag;
    ViewResourceImage mImage;
    ImageView mPartnerLogo;
    /**
     * Signalled once setup has inflated the header and queued its attachment; isLoaded blocks on
     * it.
     */
    SimpleCondition mLoaded = new SimpleCondition();
    ViewGroup mImageAndDecorations;

    public ViewTeaser(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        setup();
    }

    public ViewTeaser(@NonNull Context context) {
        this(context, null);
    }


    public ViewTeaser(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);

    }

    private void setup() {
        UIController.asyncViewInit(() -> {
            // Inflated without a parent; setHeader attaches it later as the header.
            mImageAndDecorations = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_teaser_header, null);
            mImage = mImageAndDecorations.findViewById(R.id.view_teaser_header_image);
            mPartnerLogo = mImageAndDecorations.findViewById(R.id.view_teaser_header_image_partner_logo);
            mBrandFlag = mImageAndDecorations.findViewById(R.id.view_teaser_header_image_brand_flag);

            // Only the parent's loading is awaited here; this view signals its own condition below.
            super.isLoaded();


            // The listener is what later makes this view visible again.
            mImage.setOnImageLoaded(new TeaserImageLoadedListener(this));

            main.run(() -> {
                // Invisible rather than gone, so the view still takes part in layout until
                // TeaserImageLoadedListener reveals it.
                setVisibility(View.INVISIBLE);
                setFooterDefaultPadding();
                setHeader(mImageAndDecorations);

                setBackgroundColor(getContext().getResources().getColor(R.color.white));
            });

            mLoaded.signal();
        });
    }

    /**
     * Waits for both the parent's loading and this view's setup, so mImage, mPartnerLogo and
     * mBrandFlag are never read before setup assigns them.
     */
    @Override
    public void isLoaded() {
        super.isLoaded();
        mLoaded.awaitUninterruptibly();

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified height, as scroll containers pass, becomes an exact one of the same size;
        // for example, UNSPECIFIED 0 becomes EXACTLY 0 before the scroll view check below.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {

            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
        }

        // When the grandparent is a FixedScrollView that already has a measured height, such as
        // 1920 px, the teaser is forced to exactly that height. A measured height of 0 means no
        // measurement yet, so the earlier spec stays.
        ViewParent viewParent = getParent().getParent();
        if (viewParent instanceof FixedScrollView) {
            FixedScrollView fixedScrollView = (FixedScrollView) viewParent;
            if (fixedScrollView.getMeasuredHeight() != 0) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(fixedScrollView.getMeasuredHeight(), MeasureSpec.EXACTLY);
            }

        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    /**
     * Footer padding is 6, 12, 6 and 16 dp for left, top, right and bottom, converted to pixels.
     */
    public void setFooterDefaultPadding() {
        isLoaded();

        getFooterFrame().setPadding(
                UIProperties.dipToPix(6),
                UIProperties.dipToPix(12),
                UIProperties.dipToPix(6),
                UIProperties.dipToPix(16));
    }

    public ViewResourceImage getImage() {
        isLoaded();
        return mImage;
    }

    public ImageView getImageBrandFlag() {
        isLoaded();
        return mBrandFlag;
    }

    public void setImage(@DrawableRes int resid) {
        isLoaded();
        getImage().setImageResource(resid);
    }

    public void setImagePartnerLogo(Bitmap bitmap) {
        isLoaded();

        // A null bitmap hides the logo with GONE, so it takes no space.
        if (bitmap == null) {
            mPartnerLogo.setVisibility(View.GONE);
            return;
        }

        UtilAnimation.animateAppearance(mPartnerLogo);

        mPartnerLogo.setVisibility(View.VISIBLE);
        mPartnerLogo.setImageBitmap(bitmap);
    }

    @InMain
    public synchronized void setImageBrandFlag(Drawable drawable) {
        isLoaded();

        UtilAnimation.animateAppearance(mBrandFlag);

        mBrandFlag.setVisibility(View.VISIBLE);
        mBrandFlag.setImageDrawable(drawable);
    }

    public void setParentScrollToController(IParentScrollController iController) {
        isLoaded();

        // On click, the controller scrolls to a vertical position equal to the grandparent's
        // height, read at click time rather than when the listener is set.
        setOnClickListener(view -> {
            iController.scrollToPosition(0, ((ViewGroup) getParent().getParent()).getHeight(), true);
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
}
