/*
 * Wraps an inflated layout that holds three frames, for header, content and footer, and lets
 * callers put a single view into each. The constructor inflates the layout, adds it as the only
 * child filling this view, and looks up the three frames by id. After that, every addView overload
 * on this view throws, so children reach the frames only through setHeader, setContent and
 * setFooter. Each setter clears its frame before adding, so a frame holds at most one caller view.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.brilaro.cewe.applib.core.R;

@SuppressWarnings("ConstantConditions")
public class ViewHeaderContentFooter extends FrameLayout {
    ViewGroup mMainFrame;
    FrameLayout mHeaderFrame;
    FrameLayout mContentFrame;
    FrameLayout mFooterFrame;

    /**
     * Stays false during construction, so the constructor's own addView of the inflated layout
     * passes the checks below. It is set to true at the end of the constructor and never cleared
     * in this class.
     */
    boolean mLocked;


    public ViewHeaderContentFooter(Context context) {
        super(context);

        // Inflated with a null parent, so the layout params of the XML root are not applied. The
        // explicit MATCH_PARENT params on the next line size it instead.
        mMainFrame = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.header_content_footer, null);
        addView(mMainFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mHeaderFrame = mMainFrame.findViewById(R.id.header_frame);
        mContentFrame = mMainFrame.findViewById(R.id.content_frame);
        mFooterFrame = mMainFrame.findViewById(R.id.footer_frame);

        mLocked = true;
    }

    /**
     * Passing null just empties the header frame. Header and footer are added with wrap-content
     * height, the content with match-parent.
     */
    public void setHeader(View header) {
        mHeaderFrame.removeAllViews();
        if (header != null) {
            mHeaderFrame.addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setContent(View content) {
        mContentFrame.removeAllViews();
        if (content != null) {
            mContentFrame.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setFooter(View footer) {
        mFooterFrame.removeAllViews();
        if (footer != null) {
            mFooterFrame.addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void addView(View child) {
        if (mLocked) {
            throw new IllegalStateException("don't use addview here");
        } else {
            super.addView(child);
        }
    }

    @Override
    public void addView(View child, int index) {
        if (mLocked) {
            throw new IllegalStateException("don't use addview here");
        } else {
            super.addView(child, index);
        }
    }

    @Override
    public void addView(View child, int width, int height) {
        if (mLocked) {
            throw new IllegalStateException("don't use addview here");
        } else {
            super.addView(child, width, height);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (mLocked) {
            throw new IllegalStateException("don't use addview here");
        } else {
            super.addView(child, params);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (mLocked) {
            throw new IllegalStateException("don't use addview here");
        } else {
            super.addView(child, index, params);
        }
    }
}
