/*
 * Supplies the assistant's tile grid with one tile view per assistant item in a list. Each call to
 * getView reuses or creates a tile and fills in its caption, image, image padding, price text and
 * title line mode. The title line mode is fixed when the adapter is built, while the feature
 * description provider and the money format flag are set afterwards and read each time a tile is
 * bound.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.Compat;

import java.util.List;

/**
 * An adapter for information for the task assistents
 */
public class AdapterTiles extends BaseAdapter{

    private final static boolean DEBUG = false;

    private Context mContext;
    private List<AbsUISAssistent.AssistentItem> mTiles;
    private UIController mController;
    private boolean mSingleLine;
    private IFeatureDescriptionProvider mFeatureDescriptionProvider;
    private boolean mMoneyOf;

    /**
     * Keeps a reference to the caller's list, not a copy, so later changes to that list show up in
     * getCount and getView.
     */
    public AdapterTiles(UIController context, List<AbsUISAssistent.AssistentItem> data, boolean singleLine) {
        this.mContext = context.getContext();
        this.mController = context;
        this.mSingleLine = singleLine;
        this.mTiles = data;
        mMoneyOf = false;
    }

    private static int mViewsCreated = 0;
    public void setFeatureDescriptionProvider(IFeatureDescriptionProvider featureDescriptionProvider) {
        this.mFeatureDescriptionProvider = featureDescriptionProvider;
    }

    public void setFormatMoneyOf(final boolean value) {
        mMoneyOf = value;
    }

    @Override
    public int getCount() {
        // A null list counts as empty rather than failing.
        if (mTiles == null) return 0;
        return mTiles.size();
    }

    @Override
    public AbsUISAssistent.AssistentItem getItem(int position) {
        return mTiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id only stays tied to the same item while the list order
        // is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AbsUISAssistent.AssistentItem entry = mTiles.get(position);
        AS_ViewTileSmallWithFeatureDescriptions tile;
        // Since getViewTypeCount is 1, any recycled view came from this adapter and can be cast to
        // a tile; the multicolor flag is reset either way because a recycled tile may still carry
        // the last item's value.
        if(convertView == null) {
            tile = new AS_ViewTileSmallWithFeatureDescriptions(mController,mFeatureDescriptionProvider);
            tile.setMulticolor(entry.isMulticolor());
        } else {
            tile = (AS_ViewTileSmallWithFeatureDescriptions) convertView;
            tile.setMulticolor(entry.isMulticolor());
        }

        final String title = entry.getCaption();
        final String priceStr;

        tile.setTitle(title);
        tile.getBitmapImage();
        // A positive drawable resource id wins; otherwise the item's own small drawable is used.
        if (entry.getDrawableResource() > 0) {
            tile.setImage(Compat.decodeBitmapResource(mContext, entry.getDrawableResource()), false);
        } else {
            tile.setImage(entry.getSmallDrawable(), false);
        }

        tile.setImagePadding(entry.getPaddingLeft(), entry.getPaddingTop(), entry.getPaddingRight(), entry.getPaddingBot());

        // The flag only picks between the two formatter methods; an item without money gets a null
        // price string in both cases.
        if(mMoneyOf) {
            priceStr = entry.getMoney() == null ? null:Formatter.formatMoneyOf(mContext, entry.getMoney(), Asterisks.LEVEL_ONE);
        } else {
            priceStr = entry.getMoney() == null ? null:Formatter.formatMoney(mContext, entry.getMoney(), Asterisks.LEVEL_ONE);
        }

        tile.setPrice(priceStr, false);

        // Set on every bind so that a recycled tile follows this adapter's title line mode.
        tile.setSingleLine(mSingleLine);

        return tile;
    }

    /**
     * All tiles share one layout, so the list keeps a single recycle pool.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
}
