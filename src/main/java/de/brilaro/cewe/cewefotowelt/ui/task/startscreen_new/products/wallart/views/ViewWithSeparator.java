/*
 * Wraps a single content view above a separator line, taken from an inflated layout. It forwards
 * the Checkable calls to the content when the content implements Checkable; otherwise it reports
 * unchecked and ignores setChecked.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;

import de.brilaro.cewe.cewefotowelt.R;

/**
 * This is generic view to sub class.
 * It consists of a content view on top and a separator line.
 *
 * @param <ContentViewClass> the class of the content view shown on top
 */
public class ViewWithSeparator<ContentViewClass extends View> extends FrameLayout implements Checkable
{

    ViewGroup mContent;
    ViewGroup mLayout;
    View mSeparator;

    public ViewWithSeparator(Context context)
    {
        super(context);

        // Inflating with this as the root attaches the layout to this view and returns this, so
        // mLayout is the view itself.
        mLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_with_separator, this);

        mContent = (ViewGroup) mLayout.findViewById(R.id.content);
        mSeparator = mLayout.findViewById(R.id.separator);
    }

    public void setContent(ContentViewClass v)
    {
        // Clearing first keeps at most one child, which getContent reads at index 0.
        mContent.removeAllViews();
        mContent.addView(v);
    }

    public ContentViewClass getContent()
    {
        if(mContent.getChildCount() > 0)
        {
            // Unchecked cast: getContent relies on setContent being the only way children are
            // added.
            return (ContentViewClass) mContent.getChildAt(0);
        }
        return null;
    }

    @Override
    public void setChecked(boolean checked)
    {
        if(getContent() instanceof Checkable)
        {
            ((Checkable) getContent()).setChecked(checked);
        }
    }

    @Override
    public boolean isChecked()
    {
        if(getContent() instanceof Checkable)
        {
            return ((Checkable) getContent()).isChecked();
        }
        return false;
    }

    @Override
    public void toggle()
    {
        // Built only on the two methods above, so with non-checkable content toggle has no effect.
        setChecked(!isChecked());
    }
}
