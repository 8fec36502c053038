/*
 * Pager adapter that shows each id as a full image drawn over a preview image, and tells its owner
 * when the first preview of the current id list is ready. Each page starts the full image's own
 * asynchronous load and, separately, a 300x300 fit-inside preview built on a background task; the
 * preview result is applied on the main thread. Each page records the bottom of its preview when
 * laid out, and the owner reads it through getBottomOfView to place content under it. setIdList
 * resets the loaded flag so the listener fires at most once per list, and interrupt stops the last
 * preview task started.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewImage2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.abstractions.dao.Id;

public class ExpandedViewPagerAdapter extends PagerAdapter {

    private List<Id> mIdList = new ArrayList<>();
    private UIController mController;
    /**
     * Holds only the most recently started preview task; each new page replaces it, so interrupt
     * reaches just that one.
     */
    private Task previewTask = null;
    /**
     * Set when the first preview of the current list succeeds and cleared by setIdList.
     */
    private boolean mLoaded = false;
    private OnLoadedListener mOnLoaded;
    private int mPaddingLeft;
    private int mPaddingTop;
    private int mPaddingRight;
    private int mPaddingBottom;
    /**
     * Position to the preview's bottom minus the bottom padding, refreshed on every layout of that
     * page.
     */
    private Map<Integer, Integer> mBottomMap;

    public ExpandedViewPagerAdapter(UIController controller) {
        super();
        mController = controller;
        mBottomMap = new HashMap<>();
    }

    public void setIdList(List<Id> idList) {
        mLoaded = false;
        mIdList = idList;
    }

    public void setOnLoadedListener(OnLoadedListener onLoaded) {
        mOnLoaded = onLoaded;
    }


    @Override
    public int getCount() {
        return mIdList.size();

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate all pages on notifyDataSetChanged, so
        // a new list never shows old pages.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
// set up the image view
        final ViewImage2 image = new ViewImage2(mController.getContext());
        Id id = mIdList.get(position);

        // The full image stays transparent while loading or on error so the preview beneath shows
        // through; the preview uses blue for those states.
        image.setErrorColor(Color.TRANSPARENT);
        image.setLoadingColor(Color.TRANSPARENT);
        image.setScaleTypeFitInside();
        image.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);

        final ViewImage2 mPreviewImage = new ViewImage2(mController.getContext());
        mPreviewImage.setErrorColor(Color.BLUE);
        mPreviewImage.setLoadingColor(Color.BLUE);
        mPreviewImage.setScaleTypeFitInside();
        mPreviewImage.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);

        loadOrReloadImages(image, id, mPreviewImage);
        RelativeLayout layout = new RelativeLayout(mController.getContext()) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                // Example: a preview bottom of 900 with 50 px bottom padding stores 850.
                mBottomMap.put(position, mPreviewImage.getBottom()
                        - ExpandedViewPagerAdapter.this.mPaddingBottom);
            }
        };
        RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        previewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The preview is added first and the full image second, so the full image draws on top
        // once loaded.
        layout.addView(mPreviewImage, previewParams);

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(image, imageParams);
        container.addView(layout);

        return layout;
    }

    public int getBottomOfView(int position) {
        Integer bottom = mBottomMap.get(position);
        // Positions not yet laid out report 0.
        return bottom == null ? 0 : bottom;
    }

    private void loadOrReloadImages(final ViewImage2 image, Id id,
                                    final ViewImage2 mPreviewImage) {
        // Both images are cleared before loading, so a recreated page does not show a stale
        // bitmap.
        image.setImage((Bitmap) null);
        mPreviewImage.setImage((Bitmap) null);
        image.setImageAsync(SourceManager.getDSP(),
                id);
        // Captures the list instance; the reference check in the callback ignores results for a
        // list that setIdList has since replaced.
        final List<Id> idList = mIdList;
        previewTask = getPreviewBitmap(id).whenDone(Exec.inMain(), result -> {
            if (result.isOk()) {
                mPreviewImage.setImage(result.get());
                // Only the first successful preview per list counts; previews that fail leave the
                // preview empty and never fire the listener.
                if (!mLoaded && idList == mIdList) {
                    mLoaded = true;
                    if (mOnLoaded != null) {
                        image.setHighPriority();
                        // The string passed is the list's toString, which ExpandedViewPager
                        // compares with its stored id.
                        mOnLoaded.onLoaded(mIdList.toString());
                    }
                }
            }
            return Result.none();
        });

    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private Task<IBitmap> getPreviewBitmap(Id id) {
        return Task.create(Exec.inBackground(), () -> {
            BitmapLookAndFeel<?> bmp = BitmapLookAndFeelFactory
                    .fitInside(SkiaGraphics.getInstance(), 300, 300);
            // Interrupt checks before and after the costly load end the task with an Interrupted
            // error instead of a bitmap.
            if (Thread.interrupted()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }

            BitmapLookAndFeel.AdvancedBitmapResult res =
                    bmp.execute(SourceManager.getDSP(),
                            id, StandardBitmapLoader.SLOPPY);
            if (Thread.interrupted()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }

            if (res.getBitmap().isPresent()) {
                return Result.ok(res.getBitmap().get());
            } else {
                // A load with no bitmap yields a Failed error, which the main-thread callback
                // ignores.
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed));
            }
        });
    }

    public void interrupt() {
        if (previewTask != null) {
            previewTask.interrupt();
        }
    }

    public void setImagePadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }


    interface OnLoadedListener {
        void onLoaded(String ids);
    }
}
