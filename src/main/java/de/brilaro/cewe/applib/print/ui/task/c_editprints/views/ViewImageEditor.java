/*
 * Shows one print as a PrintEditorDrawable set as the view background, and lets a one-finger drag
 * move the print inside it. setPrint clears the child views, hides the drawable and waits for its
 * render signal. It then fades the image in and may add a low-resolution warning, or it adds an
 * error button whose action calls setPrint again. A progress spinner is added only if rendering is
 * still pending after one second, and the drawable is destroyed when the view leaves the window.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreview;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.drawables.PrintEditorDrawable;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.applib.print.view.ViewInfoButton;
import de.brilaro.cewe.prints.model.Print;

import java.io.IOException;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.datasource.DataSourcePool;

/**
 * View that renders a {@link PrintEditorDrawable} as the background and possible errors or warnings as child views.
 */
public class ViewImageEditor extends FrameLayout {
    private PrintEditorDrawable mPrintDrawable;

    public ViewImageEditor(@NonNull Context context) {
        this(context, null);
    }

    public ViewImageEditor(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewImageEditor(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The single drawable is reused for every print passed to setPrint.
        mPrintDrawable = new PrintEditorDrawable(getContext(), 0.3f);
    }

    protected ProgressBar createProgressBar() {
        ProgressBar progressBar = new ProgressBar(getContext());
        // Tints the spinner white; it is centered at its natural size.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progressBar.setIndeterminate(true);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);

        return progressBar;
    }

    private void checkResolution(DataSourcePool dataSourcePool, Print print) {
        try {
            // When the density check fails, adds a warning button whose tap shows the low-dpi
            // message; if the check throws, the error is logged and no button is added.
            if (!UtilPrintInfo.isPrintDensityOkay(getContext(), dataSourcePool, print)) {
                ViewInfoButton.addWarningButtonToParent(this, R.drawable.ic_action_warning_light,
                        () -> Dlg.showMessage(getContext(), getContext().getString(R.string.pb_text_image_low_dpi)));
            }
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).error("Could not load print resource resolution", e);
        } catch (IllegalStateException e) {
            LoggerFactory.getLogger(getClass()).error("Something wrong with article", e);
        }
    }

    /**
     * Sets the print that is rendered by the {@link PrintEditorDrawable}. Used as the view background.
     *
     * @param dataSourcePool the data source pool used to render the print
     * @param print          the currently selected print model
     * @param printList      the other prints, only used if the current print has a error
     * @param imagePreview   the preview used for rendering
     */
    public void setPrint(DataSourcePool dataSourcePool, Print print, List<Print> printList, ImagePreview imagePreview) {
        // Removes warnings, error buttons or a spinner left from the previous print without
        // requesting a layout.
        removeAllViewsInLayout();

        mPrintDrawable.setPrint(dataSourcePool, print, imagePreview);
        // Alpha 0 keeps the drawable invisible until the fade from 1 to 255 starts after
        // rendering.
        mPrintDrawable.setAlpha(0);

        /* Animate the image. Do this when the bitmap was rendered so that the animation starts from the beginning */
        mPrintDrawable.isRenderDone().then(() -> {
            // Cleared again so a spinner added by the delayed check is gone before the result's
            // buttons are added.
            removeAllViewsInLayout();
            if (mPrintDrawable.isRendered()) {
                ObjectAnimator.ofInt(mPrintDrawable, "alpha", 1, 255).start();
                checkResolution(dataSourcePool, print);
            }

            if (mPrintDrawable.isError()) {
                // The retry action runs setPrint again with the same arguments, which starts the
                // whole render cycle over.
                UtilPrintInfo.addPrintErrorButtonToParent(this, mPrintDrawable.getError(), print, printList, null,
                        () -> setPrint(dataSourcePool, print, printList, imagePreview));
            }
        });

        // After 1000 ms a spinner is added only if the render signal is still unset, so fast
        // renders never show one.
        main.runDelayed(1000, () -> {
            if (mPrintDrawable != null && !mPrintDrawable.isRenderDone().isSignaled()) {
                //show progress bar only if the rendering takes very long
                addView(createProgressBar());
            }
        });

        setBackground(mPrintDrawable);
        setForeground(null);
    }

    /**
     * Pointer position at the last down or move event, used to turn each move into a delta.
     */
    private float mLastTouchX;
    private float mLastTouchY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Deltas are taken against the previous event before the switch; on a down event they are
        // discarded.
        final float dx = x - mLastTouchX;
        final float dy = y - mLastTouchY;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPrintDrawable != null) {
                    // Moves by the distance since the last event, not since the down: a down at
                    // (100, 50) then a move to (110, 45) calls movePrint(10, -5), and the next
                    // move is measured from (110, 45).
                    mPrintDrawable.movePrint(dx, dy);
                }
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                return true;
            default:
                // Other actions, such as up, get FrameLayout's default handling.
                return super.onTouchEvent(event);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The drawable was created in the constructor, and this class does not create it again
        // after it is destroyed here.
        mPrintDrawable.destroy();
    }
}
