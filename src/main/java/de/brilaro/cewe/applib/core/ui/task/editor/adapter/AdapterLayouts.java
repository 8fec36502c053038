/*
 * Shows page layout templates as thumbnails whose width follows the page aspect ratio. The
 * template list comes from outside through setTemplates, and the aspect ratio and project
 * orientation can change later. For each position, getView sizes a ViewLayout from the current
 * ratio, binds the template and passes on the orientation. Every ViewLayout created here shares
 * the image-area and text-box bitmaps given to the constructor.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewLayout;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import java.util.List;

public class AdapterLayouts extends BaseAdapter implements IAdapterFixedViewSize {


    private Context mContext;
    private List<Template> mCurrentTemplates;

    private Bitmap mBmpImageArea, mBmpTextBox;
    private int         mViewHeight;
    private float mPageAspectRatio;
    private Drawable mViewBackground;
    private UtilWDYPPM.Orientation mPrjOrientation;


    public AdapterLayouts(Context context, Bitmap bmpImageArea, Bitmap bmpTextBox, float pageAspectRatio) {
        mContext = context;
        mBmpImageArea = bmpImageArea;
        mBmpTextBox = bmpTextBox;
        // The height is fixed at 90 dip in pixels; the width is derived from it whenever it is
        // needed.
        mViewHeight = UIProperties.dipToPix(90);
        mPageAspectRatio = pageAspectRatio;
        mViewBackground = mContext.getResources().getDrawable(R.drawable.uis_editor_genericbox);
    }

    /**
     * Keeps the caller's list reference, not a copy, and refreshes the views.
     */
    public void setTemplates(List<Template> templates) {
        mCurrentTemplates = templates;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The list is null before setTemplates is called, and that counts as empty.
        if (mCurrentTemplates == null) {
            return 0;
        }
        return mCurrentTemplates.size();
    }

    @Override
    public Template getItem(int i) {
        if (mCurrentTemplates == null) {
            return null;
        }
        return mCurrentTemplates.get(i);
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
        ViewLayout layout;
        if (view == null) {
            layout = new ViewLayout(mContext, mBmpImageArea, mBmpTextBox);
        } else {
            layout = (ViewLayout)view;
        }
        // The width is ratio × height, truncated: with a height of 270 px and a ratio of 0.75 it
        // is 202 px. The size is reapplied on each bind, so recycled views follow a changed ratio.
        layout.setSize((int)(mPageAspectRatio * mViewHeight), mViewHeight);

        layout.setModel(mCurrentTemplates.get(position));
        layout.setPrjOrientation(mPrjOrientation);
        return layout;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getViewWidth() {
        return (int)(mPageAspectRatio * mViewHeight);
    }

    @Override
    public int getViewHeight() {
        return mViewHeight;
    }

    /**
     * Returns whether the ratio changed; an equal value skips the refresh.
     */
    public boolean setPageAspectRatio(float value) {
        if (mPageAspectRatio == value) {
            return false;
        }
        mPageAspectRatio = value;
        notifyDataSetChanged();
        return true;
    }

    public void setProjectOrientation(UtilWDYPPM.Orientation prjOrien) {
        // Triggers no refresh; the new orientation reaches each view on its next getView.
        mPrjOrientation = prjOrien;
    }

    public boolean isEmpty() {
        if (mCurrentTemplates == null || mCurrentTemplates.size() < 1) {
            return true;
        }
        return false;
    }

    public List<Template> getTemplates() {
        return mCurrentTemplates;
    }
}
