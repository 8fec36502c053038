/*
 * Builds a color picker row with two parts: a grid of colors that takes the remaining width on the
 * left, and a fixed-width column on the right. The column holds a preview of the picked color and,
 * when a RecentColorController is given, a favorites list under it. The constructor sorts the
 * colors by their order value and keeps their values in a parallel list for the grid. It builds
 * the views before preselecting the entry that matches the starting color. Picks from the grid or
 * from the favorites list all end in setColorById, which stores the chosen index and value and
 * refreshes the preview and favorites list; getColor reads the index back.
 */
package de.brilaro.cewe.applib.core.ui.views.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.colorpicker.FavoriteColorsListView;
import de.brilaro.android.views.colorpicker.NewCurrentColorView;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.android.views.colorpicker.ViewColorGrid;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.CWColor;
import de.brilaro.cewe.resources.module.CWMResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ViewColorTable extends LinearLayout {
    private ViewColorGrid mFavColorsView;
    private NewCurrentColorView mNewCurrentColor;
    private FavoriteColorsListView mFavColorListView;
    /**
     * Color values of mColors in the same order, so a position in this list is also an index into
     * mColors.
     */
    private List<Integer> mTableColors;
    /**
     * Index into mColors of the picked color. It stays 0 until something is picked, so getColor
     * then returns the first color after sorting.
     */
    private int mColorId;
    /**
     * Picked color value. It starts as the constructor's currentColor even when no entry matches
     * it.
     */
    private int mColor;

    private Context mContext;
    private RecentColorController mColorController;
    private List<CWColor> mColors;

    public ViewColorTable(UIController controller, int currentColor, RecentColorController controller2) {
        // Uses the multi-color backgrounds from the resources module's background provider as the
        // color list.
        this(controller, currentColor, controller.getCEWE().getModule(CWMResources.class).getFactory().getBackgroundProvider().getMultiColorBackgrounds(), controller2);
    }

    public ViewColorTable(UIController controller, int currentColor, List<CWColor> colors, RecentColorController controller2) {
        super(controller.getContext());
        mContext = controller.getContext();
        mColorController = controller2;
        mColors = colors;
        // Sorts the given list itself by ascending getOrder, so the caller's list is reordered
        // too. For example, entries with orders 3, 1, 2 end up as 1, 2, 3.
        Collections.sort(mColors, new Comparator<CWColor>() {
            @Override
            public int compare(CWColor o1, CWColor o2) {
                return Integer.valueOf(o1.getOrder()).compareTo(Integer.valueOf(o2.getOrder()));
            }
        });

        CWColor selectedOne = null;
        // Finds the first entry whose value equals currentColor, so a later entry with the same
        // value is never chosen here.
        for (CWColor c : mColors) {
            if (c.getColor() == currentColor) {
                selectedOne = c;
                break;
            }
        }

        // mTableColors and mColor must be set before setupUI, which hands both to the grid.
        mTableColors = getColorValues(mColors);
        mColor = currentColor;

        // setupUI must come before setColorById, because setColorById writes to the preview view
        // that setupUI creates.
        setupUI();
        if (selectedOne != null) {
            setColorById(mColors.indexOf(selectedOne));
        }
    }

    private List<Integer> getColorValues(List<CWColor> colors) {
        List<Integer> res = new ArrayList<Integer>();
        for (int i = 0; i < colors.size(); i++) {
            res.add(colors.get(i).getColor());
        }
        return res;
    }

    private void setupUI() {
        final int padding = UIProperties.GetPadding();
        setPadding(0, padding, 0, padding);
        setGravity(Gravity.CENTER_HORIZONTAL);
        mFavColorsView = new ViewColorGrid(mContext, mTableColors, mColor);
        mFavColorsView.setListenerOnColorChanged(new ViewColorGrid.ViewColorGridListener() {
            @Override
            public void onColorChanged(int position, int color, int id) {
                // setColorById uses id as an index into mColors, which lines up with the grid
                // having been built from mTableColors.
                setColorById(id);
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Weight 1 lets the grid take the width left over after the fixed-size preview column.
        lp.weight = 1;
        lp.rightMargin = UIProperties.GetMarginMin();
        addView(mFavColorsView, lp);

        RelativeLayout rl = new RelativeLayout(getContext());
        addView(rl, new LayoutParams(UIProperties.GetMinSize(), LayoutParams.MATCH_PARENT));

        mNewCurrentColor = new NewCurrentColorView(getContext(), mColor, Color.BLACK);
        RelativeLayout.LayoutParams rlLp = new RelativeLayout.LayoutParams(UIProperties.GetMinSize(), UIProperties.GetMinSize());
        rlLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // A fixed id is needed so that the favorites list can be placed BELOW this view in the
        // relative layout.
        mNewCurrentColor.setId(472081);

        rl.addView(mNewCurrentColor, rlLp);

        if (mColorController != null) {
            mFavColorListView = new FavoriteColorsListView(getContext(), mColorController, new FavoriteColorsListView.FavColorListener() {
                @Override
                public void setColor(int position, int color) {
                    // The color value is looked up to get the index into mColors that setColorById expects.
                    int id = mTableColors.indexOf(Integer.valueOf(color));
                    // A color that is not in the table gives -1 and is ignored. With duplicate
                    // values, the first index wins.
                    if (id >= 0) {
                        setColorById(id);
                        mFavColorsView.selectColor(color);
                    }
                }

                @Override
                public int getCurrentColor() {
                    return mColor;
                }

                @Override
                public void setCurrentColorViewVisibility(int visibility) {
                    mNewCurrentColor.setVisibility(visibility);
                }
            });
            mFavColorListView.setPadding(0, padding, 0, 0);
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            rllp.addRule(RelativeLayout.BELOW, mNewCurrentColor.getId());
            rllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl.addView(mFavColorListView, rllp);
        }
    }

    public CWColor getColor() {
        // Throws IndexOutOfBoundsException when the color list is empty, since mColorId is then 0.
        return mColors.get(mColorId);
    }

    /**
     * The single point where a pick takes effect: it stores the value and index, then updates the
     * preview and, if present, the favorites list.
     */
    private void setColorById(int id) {
        CWColor cwColor = mColors.get(id);
        mColor = cwColor.getColor();
        mColorId = id;

        mNewCurrentColor.setColor(cwColor.getColor());
        // the favorites list only exists when a recent color controller was given
        if (mFavColorListView != null) {
            mFavColorListView.updateColors(cwColor.getColor());
        }
    }

}
