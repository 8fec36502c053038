/*
 * Shows a step of the assistant where the user picks one of several project options laid out as
 * tiles. setInformationTiles and onMeasure both turn the tile count and the larger of the
 * available width and height into a column count and tile size, then hand them to the subclass
 * through setDesiredItemCountAndItemWidth. setInformationTiles also builds a fresh AdapterTiles,
 * passes it to the subclass grid and selects the first tile marked as selected. The selected tile
 * is read back through the subclass's selected position.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.util.Iterator;
import java.util.List;

/**
 * Used to let the users choose what project type he wants to boot.
 */
public abstract class AbsViewProjectOptions extends AS_Title{
    /**
     * Stores the choice made in setInformationTiles so that onMeasure can repeat the same layout
     * decision on each measure pass.
     */
    private boolean mForceSingleRow = false;
    /**
     * Seeded by the constructor and replaced with the measured size on every onMeasure call.
     */
    protected int mAvailableHeight;
    protected int mAvailableWidth;
    private UIController mUIController;

    private AdapterTiles mAdapter;
    /**
     * Kept here as well as in the adapter so that each new adapter from setInformationTiles starts
     * with the current money format.
     */
    private boolean mFormatMoneyOf;

    public AbsViewProjectOptions(UIController controller, int titleId, int availableWidth, int availableHeight) {
        super(controller, titleId);
        this.mUIController = controller;
        this.mAvailableHeight = availableHeight;
        this.mAvailableWidth = availableWidth;
        mFormatMoneyOf = false;
        setBackground(getContext().getResources().getDrawable(R.drawable.default_structured_background));
    }

    /**
     * The flag is also forwarded to the current adapter, but it is only read in
     * AdapterTiles.getView, so tiles already on screen keep their price text until they are bound
     * again.
     */
    public void setFormatMoneyOf(final boolean value) {
        mFormatMoneyOf = value;

        if(mAdapter != null) {
            mAdapter.setFormatMoneyOf(mFormatMoneyOf);
        }
    }

    public void setInformationTiles(List<AbsUISAssistent.AssistentItem> tiles){
        setInformationTiles(tiles, true, null);
    }

    public void setInformationTiles(List<AbsUISAssistent.AssistentItem> tiles, boolean forceSingleRow){
        setInformationTiles(tiles, forceSingleRow, null);
    }

    /**
     * The tile size comes from the longer screen side, so a portrait and a landscape screen of the
     * same size get the same tiles; caption widths are then measured against that size to choose
     * single or multi-line titles.
     */
    public void setInformationTiles(List<AbsUISAssistent.AssistentItem> tiles, boolean forceSingleRow, IFeatureDescriptionProvider featureDescriptionProvider){
        final int tileCount = tiles.size();
        int tileWidth;
        mForceSingleRow = forceSingleRow;

        // Example: with 1200 by 800 and a padding between tiles of 10, fewer than 4 tiles give
        // 1200 / 3 - 20 = 380 and one column, exactly 4 give 600 - 20 = 580 and two columns, and
        // more than 4 give (int)(1200 / 3.5) = 342.
        final int max = Math.max(mAvailableWidth, mAvailableHeight);

        if (forceSingleRow || tileCount < 4) {
            tileWidth = max / 3 - 2 * mPaddingBetweenTiles;

            setDesiredItemCountAndItemWidth(1, tileWidth, tileWidth);

        } else if (tileCount == 4) {
            tileWidth = max / 2 - 2 * mPaddingBetweenTiles;

            setDesiredItemCountAndItemWidth(2, tileWidth, tileWidth);
        } else {
            // In portrait, 800 wide and 1200 high gives tileWidth 342 and 1200 / 342 = 3, which
            // Math.min caps at 2; in landscape the count is always 2.
            tileWidth = (int) (max / 3.5f);

            // if the height is bigger than the width it is a potrait
            // in potrait mode dont show more than two rows if the height is bigger than the width
            int colCount = (mAvailableHeight > mAvailableWidth)
                    ? Math.min(mAvailableHeight/tileWidth,2)
                    : 2;

            setDesiredItemCountAndItemWidth(colCount, tileWidth, tileWidth);
        }

        // A throwaway Paint is used only to measure caption widths at the text size the tiles use.
        Paint paint = new Paint();
        paint.setTextSize(UIProperties.dipToPix(
                22,
                16,
                11
        ));

        // A single caption wider than the tile switches every tile to multi-line titles, so all
        // tiles keep the same title style.
        boolean singleLine = true;
        for (AbsUISAssistent.AssistentItem item:tiles) {
            if(paint.measureText(item.getCaption())>tileWidth){
                singleLine = false;
                break;
            }
        }

        mAdapter = new AdapterTiles(mUIController,tiles,singleLine);

        mAdapter.setFeatureDescriptionProvider(featureDescriptionProvider);
        mAdapter.setFormatMoneyOf(mFormatMoneyOf);

        // The adapter has to be set before selecting, because selectByItemPosition works on the
        // positions of the grid's current adapter; only the first tile with isSelected is
        // selected.
        setAdapter(mAdapter);

        for (int i=0;i<tiles.size();i++){
            if(tiles.get(i).isSelected()){
                selectByItemPosition(i);
                break;
            }
        }
    }

    /**
     * Hooks into the subclass's grid: the layout values, reading and setting the selection, and
     * installing the adapter.
     */
    protected abstract void setDesiredItemCountAndItemWidth(int colCount, int w, int h);
    protected abstract int getSelectedItemPosition();
    protected abstract void selectByItemPosition(int i);
    protected abstract void setAdapter(AdapterTiles mAdapter);
    protected UIController getUIController() {
        return mUIController;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A measure spec can carry size 0, for example when the parent does not constrain the
        // view, and the controller's width and height are used in that case.
        mAvailableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        if (mAvailableWidth <= 0) {
            mAvailableWidth = mUIController.getWidth();
        }

        mAvailableHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        if (mAvailableHeight <= 0 ) {
            mAvailableHeight = mUIController.getHeight();
        }

        // Uses the adapter created by setInformationTiles, so tiles must be set before the first
        // measure pass; the branches below repeat the ones in setInformationTiles with the
        // measured size.
        final int tileCount = mAdapter.getCount();
        int tileWidth;

        final int max = Math.max(mAvailableWidth, mAvailableHeight);

        if (mForceSingleRow || tileCount < 4) {
            tileWidth = max / 3 - 2 * mPaddingBetweenTiles;

            setDesiredItemCountAndItemWidth(1, tileWidth, tileWidth);

        } else if (tileCount == 4) {
            // special case, width/2
            tileWidth = max / 2 - 2 * mPaddingBetweenTiles;

            setDesiredItemCountAndItemWidth(2, tileWidth, tileWidth);
        } else {
            tileWidth = (int) (max / 3.5f);

             // if the height is bigger than the width it is a potrait
            // in potrait mode dont show more than two rows if the height is bigger than the width
            int colCount = (mAvailableHeight > mAvailableWidth)
                    ? Math.min(mAvailableHeight/tileWidth,2)
                    : 2;

            setDesiredItemCountAndItemWidth(colCount, tileWidth, tileWidth);
        }
        // The grid is resized before super.onMeasure so that the new column count and row height
        // already apply in this measure pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Both getters look up the adapter at the grid's selected position, so a tile must be selected
     * for the lookup to hit a valid index.
     */
    public AbsUISAssistent.AssistentItem getSelectedItem() {
        return mAdapter.getItem(getSelectedItemPosition());
    }

    public String getSelectedInformation() {
        return mAdapter.getItem(getSelectedItemPosition()).getId();
    }

    @Override
    protected LinearLayout.LayoutParams createContentParams() {
        // The content wraps its width and fills the available height.
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
    }
}
