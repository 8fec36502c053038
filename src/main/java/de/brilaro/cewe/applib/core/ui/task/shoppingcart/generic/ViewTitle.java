/*
 * A heading view: a vertical layout with a TextView in the default heading style above a thin
 * black bar, with the text set from a string resource.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.Style;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.TextViewStyle;

public class ViewTitle extends LinearLayout {

    private TextView mTitle;
    private TextViewStyle mFontHead;

    public ViewTitle(UIController controller, int res) {
        super(controller.getContext());
        Context context = getContext();
        this.setOrientation(VERTICAL);
        mFontHead = Style.getDefaultHeadingTextViewStyle();
        // Both are 5dp. The bottom value is applied twice: under the text, above the bar, and as
        // layout padding under the bar.
        int brdSideBottom = UIProperties.dipToPix(5);
        int brdSideTop = UIProperties.dipToPix(5);
        mTitle = new TextView(context);
        mFontHead.apply(mTitle);
        mTitle.setPadding(0, 0, 0, brdSideBottom);
        mTitle.setText(res);
        addView(mTitle);
        View bar = new View(context);
        bar.setBackgroundColor(Color.BLACK);
        // The bar's height is 1 pixel, not 1dp.
        addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        setPadding(0, brdSideTop, 0, brdSideBottom);
    }

    public void setTitle(int res) {
        mTitle.setText(res);
    }

    /**
     * Overrides the colour set by the heading style; a later mFontHead.apply would reset it.
     */
    public void setTextColor(int color) {
        mTitle.setTextColor(color);
    }

}
