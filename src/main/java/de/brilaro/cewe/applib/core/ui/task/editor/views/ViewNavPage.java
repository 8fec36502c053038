/*
 * Draws a row of page-position dots, one per group reported by the project navigation. The active
 * group is filled white, and the cover group is drawn as a square instead of a circle. setGrpId
 * looks up both indices in the ordered group list and requests a redraw. setDotCount recomputes
 * the spacing when the group count or view size changes, and the height is fixed at one dot
 * diameter.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;

public class ViewNavPage extends View
{
    private final int               mMaxDotDistance;
    private final UIS_Editor.IProjectNavigation mPrjNav;
    private Paint   mPaintPageDot;
    private Paint   mPaintPageDotActive;
    private int     mDotRadius;
    private int     mDotCount;
    private int     mDotActive;
    private float   mWidth, mDotDistance;
    private int     mDotCover;

    public ViewNavPage(Context context, UIS_Editor.IProjectNavigation prjNav)
    {
        super(context);
        setWillNotDraw(false);
        mPrjNav = prjNav;
        mPaintPageDot = new Paint();
        mPaintPageDot.setColor(0xFFC0C0C0);
        mPaintPageDotActive = new Paint();
        mPaintPageDotActive.setColor(Color.WHITE);
        mDotRadius = UIProperties.dipToPix(5);
        mMaxDotDistance = UIProperties.dipToPix(30);
        mDotCount = 0;
    }

    private void setDotCount(int dotCount)
    {
        mDotCount = dotCount;
        // Spreads the dots over the measured width minus one diameter, capped at the maximum
        // spacing. Example: width 300, radius 10 and 5 groups give 280 / 5 = 56 unless the cap is
        // smaller; mWidth is then 56 * 5 + 20 = 300.
        mDotDistance = Math.min(mMaxDotDistance, (getMeasuredWidth() - mDotRadius * 2) / (float) mDotCount);
        mWidth = mDotDistance * mDotCount + mDotRadius * 2;
    }

    public void setGrpId(GroupId grpId)
    {
        setDotCount(mPrjNav.getGroupCount());
        mDotActive = getGrpIndex(grpId);
        // Minus one marks that there is no cover dot, since no loop index matches it.
        mDotCover = -1;
        GroupId coverId = mPrjNav.getGroupIdCover();
        if(coverId != null)
        {
            mDotCover = getGrpIndex(coverId);
        }
        invalidate();
    }

    /**
     * Compares by reference identity, not equals; a null id, a null list or an id not found all
     * yield index 0.
     */
    private int getGrpIndex(GroupId grpId)
    {
        if(grpId == null)
        {
            return 0;
        }
        List<GroupId> groupIdsOrdered = mPrjNav.getGroupIdsOrdered();
        if(groupIdsOrdered != null)
        {
            for(int i = 0; i < groupIdsOrdered.size(); i++)
            {
                if(groupIdsOrdered.get(i) == grpId)
                {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Centres the dot strip in the view and puts each dot in the middle of its spacing cell.
        // With the example above, x starts at 150 - 150 + 10 + 28 = 38 and advances by 56.
        float x = (getMeasuredWidth() / 2 - mWidth / 2) + mDotRadius + mDotDistance / 2;
        float y = mDotRadius;
        for(int i = 0; i < mDotCount; i++)
        {
            if(mDotCover == i)
            {
                canvas.drawRect(x - mDotRadius, y - mDotRadius, x + mDotRadius, y + mDotRadius,
                        i == mDotActive ? mPaintPageDotActive : mPaintPageDot);
            }
            else
            {
                canvas.drawCircle(x, y, mDotRadius,
                        i == mDotActive ? mPaintPageDotActive : mPaintPageDot);
            }
            x = x + mDotDistance;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, mDotRadius * 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Spacing depends on the measured width, so it is recomputed once the real size is known.
        setDotCount(mPrjNav.getGroupCount());
    }

    public int getSolidHeight()
    {
        return mDotRadius * 2;
    }
}
