/*
 * Lays out the project option tiles in a vertical fixed-size grid. It puts the grid in a vertical
 * LinearLayout with an optional header and sends clicks on any tile to the assistant listener to
 * move to the next step. It also maps the parent's layout, selection and adapter hooks onto the
 * grid. Spacing and outer padding depend on whether the device is in landscape.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;

public class ViewProjectOptionsVertical extends AbsViewProjectOptions {

    private LinearLayout mContent;
    private MVW_GridVertFixedSize mViewCenter;

    public ViewProjectOptionsVertical(UIController controller, int titleId, int availableWidth, int availableHeight) {
        super(controller, titleId, availableWidth, availableHeight);
    }

    /**
     * Only the row height reaches the grid, and the width argument is ignored; the null check
     * covers calls made before createContent has built the grid.
     */
    @Override
    protected void setDesiredItemCountAndItemWidth(int colCount, int w, int h) {
        if(mViewCenter != null) {
            mViewCenter.setDesiredColumnsCountAndRowHeight(colCount, h);
        }
    }

    /**
     * This method and the two below use the grid without a null check, so they need createContent
     * to have run first.
     */
    @Override
    protected int getSelectedItemPosition() {
        return mViewCenter.getSelectedHandler().getSelectedItemPosition();
    }

    @Override
    protected void selectByItemPosition(int i) {
        mViewCenter.getSelectedHandler().selectByItemPosition(i);
    }

    @Override
    protected void setAdapter(AdapterTiles mAdapter) {
        mViewCenter.setAdapter(mAdapter);
    }

    /**
     * Builds the content and keeps references to the outer layout and to the grid that the
     * overridden hooks use.
     */
    @Override
    protected View createContent(UIController controller) {

        Context context = getContext();
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);

        mViewCenter = new MVW_GridVertFixedSize<AdapterTiles>(context);


        // A non-null header from getHeader becomes the grid's header view.
        View v = getHeader();
        if (v!=null){
            mViewCenter.setViewHeader(v);
        }



        mViewCenter.setChildrenSelectable(true);
        mViewCenter.setChildrenClickable(true);

        int padding = UIProperties.GetPadding();
        mViewCenter.getModview().getViewGroup().setPadding(padding,0,padding,0);

        // A click on any tile moves the assistant forward; the position is not used, and nothing
        // happens if no assistant listener is set.
        mViewCenter.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener() {
            @Override
            public void onClicked(View v, int pos) {
                if(mListernerAssistent != null){
                    mListernerAssistent.goToNext(v);
                }

            }
        });



        // Landscape uses 20dp between tiles and the dipToPix(250,150) padding in the first and
        // third slots of setPaddingLayout; otherwise the tile padding and the standard padding are
        // used all round.
        if(UtilOrientation.isDeviceInLandscapeMode(controller)){
            mViewCenter.setPaddingBetweenChildreen(UIProperties.dipToPix(20));
            int smallPadding = UIProperties.dipToPix(250,150);
            int sidePadding = UIProperties.GetPadding();
            mViewCenter.setPaddingLayout(smallPadding,sidePadding,smallPadding,sidePadding);
        }else{
            mViewCenter.setPaddingBetweenChildreen(mPaddingBetweenTiles);
            mViewCenter.setPaddingLayout(UIProperties.GetPadding(),UIProperties.GetPadding(),UIProperties.GetPadding(),UIProperties.GetPadding());
        }


        mContent.addView(mViewCenter);
        return mContent;
    }

    /**
     * Returns null here, so no header is added unless a subclass overrides it.
     */
    protected View getHeader(){
        return null;
    }
}
