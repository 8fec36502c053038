/*
 * Lays out an editor navigation bar with a previous button at the bottom left, a next button at
 * the bottom right and a page-dot strip between them. Button clicks go to a ListenerNavBar, and
 * group changes reach the dots through setGroupId. Most other IViewNavigation calls are empty here
 * or return null. The bar starts hidden and show and hide switch it between visible and gone. A
 * separately stored touch listener sees every touch first.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.wdyppm.v1.GroupId;

public class ViewNavigation extends ViewGroup implements IViewNavigation
{
    /**
     * Only stored and returned here; it is read through getRespectInLayout.
     */
    private boolean        mRespectInLayout;
    private Button         mBtnPrev, mBtnNext;
    private View.OnTouchListener mTouchListener;
    private ViewNavPage    mViewNavPage;
    private boolean        mPageDotsVisible;
    private ListenerNavBar mListener;
    /**
     * Both buttons are measured as exact squares of this size, 40 dp.
     */
    private int            mBtnSize;

    public ViewNavigation(Context context, UIS_Editor.IProjectNavigation projectNavigation)
    {
        super(context);
        mRespectInLayout = true;
        mPageDotsVisible = true;
        int padding = UIProperties.GetPadding();
        setPadding(padding, padding, padding, padding);
        mBtnSize = UIProperties.dipToPix(40);

        mBtnPrev = new Button(context);
        mBtnPrev.setBackgroundResource(R.drawable.btn_prev);
        // Clicks are dropped while no listener is set.
        mBtnPrev.setOnClickListener(view -> {
            if(mListener != null) mListener.onPrev();
        });
        addView(mBtnPrev);

        mBtnNext = new Button(context);
        mBtnNext.setBackgroundResource(R.drawable.btn_next);
        mBtnNext.setOnClickListener(view -> {
            if(mListener != null) mListener.onNext();
        });
        addView(mBtnNext);

        mViewNavPage = new ViewNavPage(context, projectNavigation);
        addView(mViewNavPage);
        setFocusableInTouchMode(false);
        // Starts as gone; show must be called before the bar appears.
        setVisibility(GONE);
    }

    /**
     * the touch listener may consume the event before it reaches the children
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // The stored listener sees every event before the children; returning true consumes it, so
        // the buttons never receive that event.
        if(mTouchListener != null && mTouchListener.onTouch(ViewNavigation.this, ev))
        {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l)
    {
        // Stores the listener instead of handing it to View, so it runs only from
        // dispatchTouchEvent above.
        mTouchListener = l;
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public void setListener(ListenerNavBar listener)
    {
        mListener = listener;
    }

    @Override
    public void setGroupId(GroupId grpId)
    {
        mViewNavPage.setGrpId(grpId);
    }

    @Override
    public RectF getViewRectOfNavElement(GroupId grpId)
    {
        // Returns null for every group; callers must handle a missing rectangle.
        return null;
    }

    @Override
    public void onGroupAdded(GroupId id)
    {
    }

    @Override
    public void onGroupRemoved(GroupId id)
    {
    }

    @Override
    public void setPreviewEngine(IGroupPreviewEngine previewEngine)
    {
    }

    @Override
    public void updateGroupState(GroupId grpId)
    {
    }

    @Override
    public void updateAllGroupStates()
    {
    }

    @Override
    public void enableDnDMode()
    {
    }

    @Override
    public void disableDnDMode()
    {
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        l = getPaddingLeft();
        // Aligns the buttons to the bottom padding edge; since onMeasure makes the height equal to
        // button height plus vertical padding, this equals the top padding.
        t = height - mBtnPrev.getMeasuredHeight() - getPaddingBottom();
        mBtnPrev.layout(l, t, l + mBtnPrev.getMeasuredWidth(), t + mBtnNext.getMeasuredHeight());

        l = width - getPaddingRight() - mBtnNext.getMeasuredWidth();
        mBtnNext.layout(l, t, l + mBtnNext.getMeasuredWidth(), t + mBtnNext.getMeasuredHeight());

        // Starts the dot strip one margin right of the previous button, matching the width
        // reserved in onMeasure.
        l = getPaddingLeft() + mBtnPrev.getMeasuredWidth() + UIProperties.GetMargin();
        t = height - mViewNavPage.getMeasuredHeight() - getPaddingBottom();
        mViewNavPage.layout(l, t, l + mViewNavPage.getMeasuredWidth(), t + mViewNavPage.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int measureSpecBtn = MeasureSpec.makeMeasureSpec(mBtnSize, MeasureSpec.EXACTLY);
        mBtnPrev.measure(measureSpecBtn, measureSpecBtn);
        mBtnNext.measure(measureSpecBtn, measureSpecBtn);
        // Reserves padding, both buttons and one margin on each side of the dot strip. Example:
        // width 400, padding 8, buttons 40 and margin 8 give 400 - 8 - 40 - 8 - 8 - 40 - 8 = 288,
        // placed from x 56 to 344.
        int w = width - getPaddingLeft() - mBtnPrev.getMeasuredWidth() - UIProperties.GetMargin() - UIProperties.GetMargin() - mBtnNext.getMeasuredWidth() - getPaddingRight();
        int ws = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        mViewNavPage.measure(ws, heightMeasureSpec);

        // The bar's height comes only from the buttons and padding; the dot strip's height is not
        // added.
        setMeasuredDimension(width, mBtnPrev.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
    }

    @Override
    public int getSolidHeight()
    {
        // Counts padding and the dot height only, leaving out the taller buttons.
        return getPaddingTop() + getPaddingBottom() + mViewNavPage.getSolidHeight();
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
    }

    @Override
    public void show()
    {
        setVisibility(VISIBLE);
    }

    @Override
    public void hide()
    {
        setVisibility(GONE);
    }

    @Override
    public void setStartOfViewTools(int startOfViewTools)
    {
    }

    @Override
    public boolean isVisible()
    {
        return getVisibility() == VISIBLE;
    }

    @Override
    public boolean getRespectInLayout()
    {
        return mRespectInLayout;
    }

    @Override
    public void setRespectInLayout(boolean respectInLayout)
    {
        mRespectInLayout = respectInLayout;
    }

    @Override
    public void setPageDotsVisible(boolean visible)
    {
        // Hides the dots with GONE; their space stays reserved because onMeasure and onLayout do
        // not check their visibility.
        if(!visible)
        {
            mViewNavPage.setVisibility(GONE);
        }
        else
        {
            mViewNavPage.setVisibility(VISIBLE);
        }
    }
}
