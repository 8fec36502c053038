/*
 * Renders a page of the project check as a stacked drawable, with an optional highlight of the
 * page's issue areas. A base layer holds the rendered page content, and a marked layer holds the
 * issue overlay from PPMRenderer. The two are combined as the background. On API 21 and up, the
 * background is wrapped in a ripple that is limited to the issue areas. The constructor renders
 * only the overlay; the base stays an empty color until renderBaseLowRes or renderBaseHighRes runs
 * off the main thread. animateMark and animateUnmark fade between the base alone and the base plus
 * overlay.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.PageModel;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.cewe.project.check.issues.base.Issue;

import java.util.List;

import std.annotations.NotInMain;

public class PPMPreviewDrawable extends LayerDrawable {

    /**
     * Evaluated once when the class loads; RippleDrawable is only available from Lollipop on.
     */
    protected static boolean isWithRippleEffect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Alpha of the white tint over issue areas; setMarkedAlpha compares against it, so the overlay
     * is re-rendered only when the value changes.
     */
    protected int mMarkedAlpha = 50;
    protected PPMRenderer mRenderer;
    protected Resources mResources;
    protected Drawable mMainLayer;
    protected LayerDrawable mBaseLayer;
    protected LayerDrawable mMarkedLayer;
    protected LayerDrawable mMarkedBaseLayer;
    protected LayerDrawable mBackgroundLayer;

    public PPMPreviewDrawable(Resources res, PPMRenderer ppmRenderer,
                              PageModel pageModel, List<Issue> issues, int viewWidth, int viewHeight) {
        super(new Drawable[]{new ColorDrawable()});

        mResources = res;
        mRenderer = ppmRenderer;
        // Must come first, because both render calls below read the viewport and page data set
        // here.
        mRenderer.setRenderParams(pageModel, issues, viewWidth, viewHeight);

        // Placeholder content; renderBase later swaps a rendered bitmap into this wrapper.
        mBaseLayer = new LayerDrawable(new Drawable[]{new ColorDrawable()});

        Bitmap marked = mRenderer.renderIssuesMarked(mMarkedAlpha);
        mMarkedLayer = new LayerDrawable(new Drawable[]{new BitmapDrawable(mResources, marked)});

        // mBaseLayer is shared between this stack and the transitions built in animateMark and
        // animateUnmark.
        mMarkedBaseLayer = new LayerDrawable(new Drawable[]{mBaseLayer, mMarkedLayer});
        mBackgroundLayer = new LayerDrawable(new Drawable[]{mMarkedBaseLayer});

        if (isWithRippleEffect) {
            Bitmap mask = mRenderer.renderIssuesMask();
            // The mask bitmap limits the ripple to the opaque issue rectangles, so touches light
            // up only the issue areas.
            mMainLayer = new RippleDrawable(ColorStateList.valueOf(Color.WHITE), mBackgroundLayer,
                    new BitmapDrawable(mResources, mask));
        } else {
            mMainLayer = mBackgroundLayer;
        }

        setDrawableByLayerId(getId(0), mMainLayer);
    }

    @Override
    public void setHotspot(float x, float y) {
        super.setHotspot(x, y);

        if (isWithRippleEffect) {
            // On the first touch the alpha becomes 0, which drops the white tint so that only the
            // ripple shows; later touches change nothing, because the alpha is already 0.
            setMarkedAlpha(0);
        }
    }

    protected void setMarkedAlpha(int alpha) {
        if (mMarkedAlpha != alpha) {
            mMarkedAlpha = alpha;

            // The bitmap is rendered on the calling thread, and only the layer swap is handed to
            // main.run.
            Bitmap marked = mRenderer.renderIssuesMarked(alpha);
            main.run(() -> UtilDrawable.updateWrappedDrawable(mMarkedLayer,
                    new BitmapDrawable(mResources, marked), true));
        }
    }

    @NotInMain
    public void renderBaseLowRes() throws InterruptedException {
        // With high-res off, the renderer gets an empty high-res list before it draws.
        mRenderer.setHighResEnabled(false);
        renderBase();
    }

    @NotInMain
    public void renderBaseHighRes() throws InterruptedException {
        mRenderer.setHighResEnabled(true);
        renderBase();
    }

    @NotInMain
    protected void renderBase() throws InterruptedException {
        // This is the slow part, hence @NotInMain; the finished bitmap then replaces the base
        // placeholder through main.run.
        Bitmap base = mRenderer.renderGroup();
        main.run(() -> UtilDrawable.updateWrappedDrawable(mBaseLayer,
                new BitmapDrawable(mResources, base), true));
    }

    public void animateMark(int duration) {
        main.run(() -> {
            // The transition starts from the plain base and ends on the base plus overlay;
            // animateUnmark uses the reverse order.
            TransitionDrawable transition = UtilDrawable.createTransitionDrawable(
                    mBaseLayer, mMarkedBaseLayer, duration);
            UtilDrawable.updateWrappedDrawable(mBackgroundLayer, transition, false);
        });
    }

    public void animateUnmark(int duration) {
        main.run(() -> {
            TransitionDrawable transition = UtilDrawable.createTransitionDrawable(
                    mMarkedBaseLayer, mBaseLayer, duration);
            UtilDrawable.updateWrappedDrawable(mBackgroundLayer, transition, false);
        });
    }
}
