/*
 * Builds a vertical panel in code, stacking a title, a 2-dip colored rule, a content frame, a
 * 1-dip grey rule and a horizontal button bar in that order. Callers set the title, replace the
 * single content view and add buttons that share the bar's width. close detaches the panel from
 * its parent.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

public class ViewAssistent extends LinearLayout
{
    private TextView     mTitle;
    private LinearLayout mButtonBar;
    private FrameLayout  mContent;

    public ViewAssistent(Context context)
    {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xffffffff);

        mTitle = new TextView(getContext());
        mTitle.setTextColor(0xff6699ff);
        addView(mTitle, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View line1 = new View(getContext());
        line1.setBackgroundColor(0xff6699ff);
        // The rule height is converted from dip to pixels, so it keeps the same physical thickness
        // on screens of different density.
        addView(line1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIProperties.dipToPix(2)));

        mContent = new FrameLayout(getContext());
        addView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View line2 = new View(getContext());
        line2.setBackgroundColor(0xffcccccc);
        addView(line2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIProperties.dipToPix(1)));

        mButtonBar = new LinearLayout(getContext());
        mButtonBar.setOrientation(HORIZONTAL);
        addView(mButtonBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(String title)
    {
        mTitle.setText(title);
    }

    /**
     * Each button gets weight 1 with wrapped width, so the buttons share the bar. From the second
     * button on, a 1-dip-wide separator is inserted first. Three buttons therefore give button,
     * line, button, line, button.
     */
    public Button addButton(String text)
    {
        int margin = UIProperties.dipToPix(1);
        Button btn = new Button(getContext(), null, android.R.attr.buttonBarButtonStyle);
        btn.setText(text);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

        // separator line between buttons
        if (mButtonBar.getChildCount() > 0)
        {
            View d = new View(getContext());
            d.setBackgroundColor(0xffcccccc);
            mButtonBar.addView(d, new ViewGroup.LayoutParams(margin, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mButtonBar.addView(btn, params);
        return btn;
    }

    public void setContent(View contentView)
    {
        // Only one content view is kept, because earlier ones are removed before the new one is
        // added.
        mContent.removeAllViews();
        mContent.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void close()
    {
        // Does nothing when the parent is missing or is not a ViewGroup.
        if (getParent() instanceof ViewGroup)
        {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
