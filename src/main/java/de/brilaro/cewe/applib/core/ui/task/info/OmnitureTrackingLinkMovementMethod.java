/*
 * A link movement method that records an analytics event for each tapped URL link before letting
 * the link handle the click. onTouchEvent maps the touch point to a text offset, and trackClick
 * sorts the link's URL into a category. getInstance hands out one shared object whose controller
 * is replaced on every call.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.analytics.actions.ExternalAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;

public class OmnitureTrackingLinkMovementMethod extends LinkMovementMethod {
    private static OmnitureTrackingLinkMovementMethod sInstance;
    private UIController mController;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to text-layout coordinates by subtracting padding and
            // adding scroll, e.g. a tap at x=50 with 10 px left padding and 20 px scroll lands at
            // layout x=60.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Searching the empty range off..off returns the spans that cover that single
            // character offset.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            // Only the first span found is used; DOWN highlights it, UP tracks it and then clicks
            // it, and in both cases the event is consumed.
            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    trackClick(link[0]);
                    link[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }

        // Taps outside links and all other actions go to the default handling, after any selection
        // has been cleared.
        return super.onTouchEvent(widget, buffer, event);
    }

    private void trackClick(ClickableSpan span) {
        if (span instanceof URLSpan) {
            URLSpan urlSpan = (URLSpan) span;
            String url = urlSpan.getURL();

            if (url != null) {
                // Matching uses contains rather than a prefix test, so the scheme text anywhere in
                // the URL selects the category; any other URL counts as a website.
                if (url.contains("mailto:")) {
                    mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventExternal(ExternalAction.CUSTOMERSERVICE_EMAIL);
                } else if (url.contains("tel:")) {
                    mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventExternal(ExternalAction.CUSTOMERSERVICE_PHONE);
                } else {
                    mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventExternal(ExternalAction.CUSTOMERSERVICE_WEBSITE);
                }
            }
        }
    }

    /**
     * Each call rebinds the single shared instance to the given controller, so every widget using
     * it reports through the controller from the latest call.
     */
    public static MovementMethod getInstance(UIController controller) {
        if (sInstance == null) {
            sInstance = new OmnitureTrackingLinkMovementMethod();
        }
        sInstance.setController(controller);
        return sInstance;
    }

    public void setController(UIController controller) {
        this.mController = controller;
    }
}
