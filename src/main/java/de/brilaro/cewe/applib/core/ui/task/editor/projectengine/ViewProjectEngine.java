/*
 * A custom Android view that hosts three engines (rendering, touch and edit) and relays drawing,
 * touch input, size changes and detachment to them. onDraw paints black, then runs either a
 * replacement draw listener or the render engine followed by the edit overlay, and keeps
 * requesting frames while any engine reports more work. onMeasure passes a new viewport to all
 * three engines, and to an optional listener, only when the size really changes, and resets the
 * view matrix on the first usable size. Appear and disappear animations are supplied for screen
 * switching.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.projectengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.CustomSwitchingAnimation;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectRenderEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectTouchEngine;

public class ViewProjectEngine extends AbsViewProjectEngine implements IViewProjectEngine, CustomSwitchingAnimation {


    private static final boolean DEBUG_BOUNDING = false;


    protected final IProjectTouchEngine mTouchEngine;
    protected final IProjectRenderEngine mRenderEngine;
    protected final IProjectEditEngine mEditEngine;

    private OnTouchListener mOnTouchListener;

    /**
     * Last size handed to the engines; both start at 0, which onMeasure treats as having no
     * viewport yet.
     */
    private int mLastWidth, mLastHeight;

    private Paint mPaintDebug;

    private AbsProjectEngineController.ListenerOnDraw mListenerOnDraw;
    private AbsProjectEngineController.ListenerOnSetViewport mListenerOnSetViewport;

    public ViewProjectEngine(Context context, IProjectRenderEngine renderEngine, IProjectTouchEngine touchEngine, IProjectEditEngine editEngine) {
        super(context);
        mRenderEngine = renderEngine;
        mTouchEngine = touchEngine;
        mEditEngine = editEngine;

        // Clears the will-not-draw flag so onDraw is invoked even if the base class had set it;
        // otherwise nothing from the engines would be painted.
        setWillNotDraw(false);


        mPaintDebug = new Paint();
        mPaintDebug.setStyle(Paint.Style.STROKE);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Records whether a drawer asked for another frame; OR-ing keeps a true from an earlier
        // step.
        boolean invalidated = false;

        canvas.drawColor(0xFF000000);

        // A draw listener fully replaces the normal path, so neither the render engine nor the
        // edit overlay is drawn while one is set.
        if (mListenerOnDraw != null) {
            invalidated |= mListenerOnDraw.onDraw(canvas);
        } else {
            // render project
            invalidated |= mRenderEngine.draw(canvas);

            // edit overlay is drawn on top of the project
            mEditEngine.draw(canvas);
        }


        // Calling invalidate from onDraw schedules the next frame, so drawing repeats until all
        // three engines and the draw result report no further work.
        final boolean needMoreInvalidate = mTouchEngine.needMoreInvalidate() ||
                mRenderEngine.needMoreInvalidate() ||
                mEditEngine.needMoreInvalidate();

        if (needMoreInvalidate || invalidated) {
            invalidate();
        }

    }




    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        // Overrides the View setter so the listener is kept here rather than by View's own
        // dispatch; onTouchEvent consults it before the touch engine.
        mOnTouchListener = onTouchListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOnTouchListener != null) {
            // user defined listener has priority
            boolean result = mOnTouchListener.onTouch(this, event);
            // Only a consumed event stops here; a false result still lets the touch engine handle
            // the event.
            if (result) {
                return true;
            }
        }
        return mTouchEngine.onTouch(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the render engine is destroyed on detach; the touch and edit engines get no call
        // here.
        mRenderEngine.destroy();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Zero sizes and unchanged sizes are skipped, so engines see only real changes; for
        // example 1080x1920 arriving after 0x0 updates all three engines and the listener.
        if (width > 0 && height > 0 && (mLastWidth != width || mLastHeight != height)) {
            // resize views
            mTouchEngine.setViewPort(width, height);
            mRenderEngine.setViewPort(width, height);
            mEditEngine.setViewPort(width, height);

            if (mListenerOnSetViewport != null) {
                mListenerOnSetViewport.onSetViewport(width, height);
            }

            // Sizes below 5 pixels count as no viewport, so the first accepted size resets the
            // view matrix, while later resizes keep the current matrix.
            if (mLastWidth < 5 || mLastHeight < 5) {
                // this seems to be the first time we have a viewport
                mTouchEngine.resetViewMatrix(false);
            }

            mLastWidth = width;
            mLastHeight = height;
        }

        // Reports the spec sizes whatever the measure mode, so the view takes exactly the space it
        // is offered.
        setMeasuredDimension(width, height);
    }

    @Override
    public void setListenerOnDraw(AbsProjectEngineController.ListenerOnDraw listener) {
        mListenerOnDraw = listener;
    }

    @Override
    public void setListenerOnSetViewport(AbsProjectEngineController.ListenerOnSetViewport listener) {
        mListenerOnSetViewport = listener;
    }

    @Override
    public Animation getAppearAnimation(Context context, boolean reset) {
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        UIProperties.SetDefaultSettingsAnimation(animation);
        return animation;
    }

    @Override
    public Animation getDisappearAnimation(Context context, boolean reset) {
        // reset selects the reversed variant; both variants are sized by the measured width.
        return reset ? AbsUserInterfaceState.createAnimDisappearReverse(getMeasuredWidth())
                : AbsUserInterfaceState.createAnimDisappear(getMeasuredWidth());
    }
}
