/*
 * Drag ghost view that renders a DnDAbleView into an ARGB bitmap cache and draws that cache partly
 * transparent, inside its padding, over a shadow background. setDnDAble fills the cache, keeps it
 * at least as large as the source asks for, records the drawn size and forces a layout when that
 * size changes. onMeasure then reports the recorded size plus padding. switchState plays a
 * shrinking animation on success, and onDraw keeps drawing while that animation runs even after
 * the view has been hidden.
 */
package de.brilaro.android.core.ui.dnd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.animation.AnimationScale;

public class DnDViewSimple extends DnDView {
    private Bitmap mCache;
    private int mWidth;
    private int mHeight;
    private Paint mPaint;


    public DnDViewSimple(Context context, DnDAbleView view) {
        super(context);

        setDnDAble(view);
        // Starting in the normal state makes a later switchState(STATUS_NORMAL, false) a no-op.
        mState = STATUS_NORMAL;
        setWillNotDraw(false);

        mPaint = new Paint();
        // An alpha of 200 out of 255 draws the cached bitmap slightly see-through.
        mPaint.setAlpha(200);

        setBackgroundResource(R.drawable.shadow_rect);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (mCache == null) {
            return;
        }

        // DnDViewLayer.dragDropEnd switches to success and then sets the view GONE, so this second
        // condition lets the shrink animation still be drawn until it ends.
        if (getVisibility() == View.VISIBLE ||
                getAnimation() != null && !getAnimation().hasEnded()) {
            // also draw while an animation is still running on a hidden view

            canvas.drawBitmap(mCache, getPaddingLeft(), getPaddingTop(), mPaint);
        }

    }


    public void setDnDAble(DnDAbleView p_DnDView) {
        if (mCache == null) {
            int requestedWidth = p_DnDView.getDnDWidth();
            int requestedHeight = p_DnDView.getDnDHeight();

            // With no positive size, no cache is created and onMeasure falls back to the default
            // View measurement.
            if (requestedWidth < 1 || requestedHeight < 1) {
                return;
            }

            mCache = Bitmap.createBitmap(requestedWidth, requestedHeight, Bitmap.Config.ARGB_8888);

            if (mCache == null) {
                return;
            }
        }

        // The cache only ever grows. Example: a 100x80 cache asked for 120x60 is replaced by a
        // 120x80 bitmap, and a later smaller source reuses the larger bitmap.
        if (mCache.getWidth() < p_DnDView.getDnDWidth() || mCache.getHeight() < p_DnDView.getDnDHeight()) {
            //recreate the cache, large enough for the requested size
            mCache = Bitmap.createBitmap(Math.max(mCache.getWidth(), p_DnDView.getDnDWidth()),
                    Math.max(mCache.getHeight(), p_DnDView.getDnDHeight()),
                    Bitmap.Config.ARGB_8888);

            if (mCache == null) {
                return;
            }
        }

        //clear the cache before drawing
        mCache.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(mCache);
        p_DnDView.drawDnD(canvas);

        final int z_DnDWidth = p_DnDView.getDnDWidth();
        final int z_DnDHeight = p_DnDView.getDnDHeight();

        // Sizes from 1 to 4 pass the earlier check but throw here, after the cache has already
        // been drawn into.
        if (z_DnDWidth < 5 || z_DnDHeight < 5) {
            throw new IllegalStateException("This seems to be weired");
        }

        // mWidth and mHeight are what onMeasure reports, so a layout pass is forced only when the
        // drawn size actually changes.
        if (mWidth != z_DnDWidth || mHeight != z_DnDHeight) {
            mWidth = z_DnDWidth;
            mHeight = z_DnDHeight;
            forceLayout();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mCache == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(mWidth + getPaddingLeft() + getPaddingRight(), mHeight + getPaddingTop() + getPaddingBottom());
    }


    @Override
    public void switchState(int p_NewState, boolean p_Animate) {
        // Repeating the current state returns early, so a second success call does not restart the
        // animation.
        if (mState == p_NewState) {
            return;
        }

        // When animation is requested, the state is only recorded and any attached animation is
        // cleared; no new animation starts.
        if (p_Animate) {
            mState = p_NewState;
            setAnimation(null);
            return;
        }

        // Normal, enter and error-after-drop only record the new state; only success starts an
        // animation.
        switch (p_NewState) {
            case STATUS_NORMAL :
            case STATUS_ENTER :

                break;

            case STATUS_SUCCESS :

                // Scales from full size down to zero around the view's center over 250 ms;
                // fill-after keeps the ghost collapsed once the animation ends.
                AnimationScale anim = new AnimationScale(1.0f, 0.0f, 1.0f, 0.0f, getWidth() / 2, getHeight() / 2);

                anim.setDuration(250);

                anim.setFillAfter(true);

                anim.setInterpolator(new DecelerateInterpolator());

                startAnimation(anim);
                break;

            case STATUS_ERROR_AFTER_DROP :

                break;
        }
        mState = p_NewState;
    }
}
