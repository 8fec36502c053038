/*
 * Supplies the editor's effect picker with one fixed-size tile per effect. The constructor asks
 * the IProviderEffects for the effect array once and converts the dip sizes to pixels. For each
 * position, getView reuses or creates a ViewEffect, decodes the effect's image resource sampled to
 * the tile size, and hands the name and bitmap to the view. Effect is a plain holder whose name
 * and image feed the tiles; this adapter never reads its type or border values.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewEffect;
import de.brilaro.cewe.applib.core.utils.UtilsBitmap;
import de.brilaro.cewe.wdyppm.v1.EffectType;

public class AdapterEffects extends BaseAdapter implements IAdapterFixedViewSize {

    /**
     * height in dpi
     */
    public static int VIEW_SIZE_DIP_HEIGHT = 90;
    /**
     * width in dpi
     */
    public static int VIEW_SIZE_DIP_WIDTH = (int) (1.35f * VIEW_SIZE_DIP_HEIGHT);


    private Context mContext;
    private final int mViewWidth;
    private final int mViewHeight;
    private Drawable mViewBackground;

    private Effect[] mEffectsList;


    public AdapterEffects(UIController controller, @NonNull IProviderEffects providerEffects) {
        mContext = controller.getContext();
        mViewWidth = UIProperties.dipToPix(VIEW_SIZE_DIP_WIDTH);
        mViewHeight = UIProperties.dipToPix(VIEW_SIZE_DIP_HEIGHT);
        // One Drawable instance is loaded here and set as the background of every tile this
        // adapter creates.
        mViewBackground = mContext.getResources().getDrawable(R.drawable.uis_editor_genericbox);

        // The array is fetched only here, so later changes in the provider are not seen; getCount
        // and getItem index it directly.
        mEffectsList = providerEffects.getEffects(mContext);
    }

    @Override
    public int getCount() {
        return mEffectsList.length;
    }

    @Override
    public Object getItem(int i) {
        return mEffectsList[i];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewEffect view_effect;
        if (view == null) {
            view_effect = new ViewEffect(mContext, mViewWidth, mViewHeight);
            view_effect.setBackgroundDrawable(mViewBackground);
        } else {
            view_effect = (ViewEffect) view;
        }
        // Decoded again on each call, recycled views included, and sampled down toward the tile's
        // pixel size.
        Bitmap bitmap = UtilsBitmap.decodeSampledBitmapFromResource(mContext.getResources(), mEffectsList[position].getImage(), mViewWidth, mViewHeight);
        view_effect.setEffect(mEffectsList[position].getName(), bitmap);

        return view_effect;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public int getViewWidth() {
        return mViewWidth;
    }

    public int getViewHeight() {
        return mViewHeight;
    }

    public static class Effect {
        private String name;
        private int resImage;
        private EffectType type;
        private boolean border;

        public EffectType getType() {
            return type;
        }

        public void setType(EffectType mode) {
            this.type = mode;
        }

        public void setName(String label) {
            this.name = label;
        }

        public String getName() {
            return name;
        }

        public int getImage() {
            return resImage;
        }

        public void setImage(int res) {
            this.resImage = res;
        }

        public boolean isBorder() {
            return border;
        }

        public void setBorder(boolean border) {
            this.border = border;
        }
    }
}
