/*
 * Shows one color swatch per multi-color background: the constructor loads the colors from the
 * resource factory and wraps each one as a background entry, and getView paints a new bitmap
 * filled with the color at the requested position. mColors and mBackgrounds are filled in the same
 * order, so one position indexes both lists.
 */
package de.brilaro.cewe.applib.card.ui.task.editor.bars;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBackground;
import de.brilaro.cewe.resources.CWColor;

import java.util.ArrayList;
import java.util.List;

public class AdapterBackgroundColors extends AbsAdapterBackgrounds
{
    private List<CWColor> mColors;

    public AdapterBackgroundColors(UIController uiCtrl, float widthMM, int viewHeightPx)
    {
        super(uiCtrl, widthMM, viewHeightPx);
        // The colors are kept as a field because getView reads them by position, not through the
        // wrapped background entries.
        mColors = mCWMResources.getFactory().getBackgroundProvider().getMultiColorBackgrounds();

        mBackgrounds = new ArrayList<>();
        for (CWColor color : mColors)
        {
            mBackgrounds.add(new AdapterBackgrounds.BackgroundColor(color));
        }


    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final int viewWidthPx = getViewWidth();

        ViewBackground ret;

        // A recycled row is cast straight to ViewBackground, so this adapter may only receive
        // views that it created itself.
        if (convertView == null)
        {
            ret = new ViewBackground(mContext, mBitmapLoading, mBitmapError);
        }
        else
        {
            ret = (ViewBackground) convertView;
        }

        ret.setSize(viewWidthPx, mBackgroundHeight);

        // Each call allocates a new ARGB_8888 bitmap the size of the row. For example, a 120×80 px
        // row takes 120*80*4 = 38400 bytes per call.
        Bitmap bitmapColored = Bitmap.createBitmap(viewWidthPx, mBackgroundHeight, Bitmap.Config.ARGB_8888);
        bitmapColored.eraseColor(mColors.get(position).getColor());

        ret.setBitmap(bitmapColored);

        return ret;
    }


}
