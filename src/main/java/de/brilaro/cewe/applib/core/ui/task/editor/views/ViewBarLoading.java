/*
 * Thin progress bar view: a tiled shadow background, a body tiled from the left edge up to the
 * current position, and a dot image centred on that position. setProgress stores a position from 0
 * to 1 and redraws. Reaching 1 starts a one-second fade whose alpha is sampled in onDraw, which
 * keeps invalidating until the animation ends.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import de.brilaro.android.core.ui.Tileable;
import de.brilaro.cewe.applib.core.R;

public class ViewBarLoading extends View {
    private Bitmap mBackground, mLoadingBarBody, mLoadingBarDot;
    private float mPosition;
    private Transformation mTransformation;
    private Paint mPaint;
    private AlphaAnimation mAnim;


    public ViewBarLoading(Context context) {
        super(context);
        setWillNotDraw(false);
        mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.uis_editor_dndbar_shadow);
        mLoadingBarBody = BitmapFactory.decodeResource(getResources(), R.drawable.uis_editor_loadingbar_body);
        mLoadingBarDot = BitmapFactory.decodeResource(getResources(), R.drawable.uis_editor_loadingbar_dot);
        mPaint = new Paint();

        // The animation is used only as a timed value source running from 255 to 0; onDraw reads
        // it back and casts it straight into a paint alpha.
        mAnim = new AlphaAnimation(255, 0);
        mAnim.setDuration(1000);
        mAnim.setInterpolator(new DecelerateInterpolator());
        mTransformation = new Transformation();
    }

    /**
     * tween 0.0f - 1.0f
     */
    public void setProgress(float tween) {
        // Moving backwards cancels a running fade, so a restarted load shows the bar at full
        // opacity again.
        if (tween < mPosition) {
            mAnim.cancel();
        }
        mPosition = tween;
        if (tween >= 1) {
            mAnim.reset();
            mAnim.start();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        if (mPosition >= 1) {
            // Samples the fade at the current animation time; with the decelerate interpolator the
            // alpha drops quickly at first and then slows down.
            mAnim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
            mPaint.setAlpha((int) mTransformation.getAlpha());
            if (!mAnim.hasEnded()) {
                invalidate();
            }
        } else {
            mPaint.setAlpha(255);
        }
        Tileable.tileHorSloppyStretchVer(mBackground, canvas, 0, 0, getWidth(), mBackground.getHeight(), null);
        // The dot is centred on the position: a width of 1000, progress 0.5 and a 20-pixel dot
        // give posX 490.
        final int posX = (int) (w * mPosition - mLoadingBarDot.getWidth() / 2);
        canvas.drawBitmap(mLoadingBarDot, posX, 0, mPaint);

        // The body spans from 0 to the dot's left edge and shares the fading paint, while the
        // background is drawn with no paint and stays opaque.
        Tileable.tileHorExactlyStretchVer(mLoadingBarBody, canvas, 0, 0, posX, mLoadingBarBody.getHeight(), mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is fixed to the dot image's height, and the width comes straight from the
        // spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mLoadingBarDot.getHeight());
    }

}
