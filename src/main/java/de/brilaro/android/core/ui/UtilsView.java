package de.brilaro.android.core.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import de.brilaro.core.log.Log;

public class UtilsView {

    /**
     * Hiding uses HIDE_NOT_ALWAYS, so a keyboard opened explicitly by the user may stay open, and
     * the result is false. Both outcomes are logged at warning level.
     */
    public static boolean closeOpenIME(Context context, View view) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean hidden = imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (!hidden) {
            Log.w(UtilsView.class, "was not able to close keyboard");
        } else {
            Log.w(UtilsView.class, "closed IME keyboard");
        }
        return hidden;
    }

    /**
     * Check whether the view is within a fullscreen window or not. You could
     * call this method within onAttachedToWindow()
     *
     * @param view the view to test
     * @return true if the root view's window has FLAG_FULLSCREEN set
     */
    public static boolean isInFullscreenWindow(View view) {
        // Only the root view of a window carries WindowManager.LayoutParams; any other params, or
        // none, is treated as not fullscreen.
        ViewGroup.LayoutParams params = view.getRootView().getLayoutParams();
        if (!(params instanceof WindowManager.LayoutParams)) {
            return false;
        }
        WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) params;
        return (wlp.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * <p>Compute the correct onMeasure for the view, if it span fullscreen but below the keyboard
     * or if it is not affected by the keyboard at all.</p>
     *
     * <p>This method can only be used if the previous view measurement is known (e.g. by saving the getMeasuredHeight()
     * from onMeasure before)</p>
     *
     * @param view              the view to test against
     * @param presizedHeightMsp the expected height (e.g. by a call from return getMeasuredHeight() in onMeasure and
     *                          the correct value)
     * @return the new heightMsp Parameter for onMeasure
     */
    public static int getHeightMeasureSpecAboveKeyboard(View view, int presizedHeightMsp) {
        // Outside fullscreen windows the spec is returned unchanged.
        if (!isInFullscreenWindow(view))
            return presizedHeightMsp;

        Rect fullSizeDisplayRect = new Rect();
        // bottom is the visible display height minus the soft keyboard
        view.getWindowVisibleDisplayFrame(fullSizeDisplayRect);

        Rect currentViewPosition = new Rect();
        view.getGlobalVisibleRect(currentViewPosition);

        // limit the height so the view ends above the keyboard
        int expectedBottom = fullSizeDisplayRect.bottom;
        // The bottom never goes past the view's presized height, so the view may shrink to clear
        // the keyboard but never grows. Example: top 100, presized 800, visible bottom 600 gives a
        // height of 500.
        if (expectedBottom > currentViewPosition.top + View.MeasureSpec.getSize(presizedHeightMsp))
            expectedBottom = currentViewPosition.top + View.MeasureSpec.getSize(presizedHeightMsp);

        // Keeps the original mode; if the view's top is below the visible bottom the size becomes
        // negative.
        int newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(expectedBottom - currentViewPosition.top, View.MeasureSpec.getMode(presizedHeightMsp));
        return newHeightMeasureSpec;

    }

}
