/*
 * Base list adapter for a strip of background thumbnails with one fixed row height in pixels. The
 * constructor takes the resource module, context and height from the controller, then builds the
 * loading and error placeholder bitmaps and a bitmap storage that fits images into a
 * height-by-height square. Each view is as tall as that height, and its width is derived from the
 * height and the device orientation. Subclasses fill mBackgrounds and supply getView, while count,
 * item and id lookups read that list.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.BaseAdapter;

import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.android.views.filepicker.IconFactory;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.math.UtilMath;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;

import std.datasource.abstractions.dao.Id;

public abstract class AbsAdapterBackgrounds<Type> extends BaseAdapter implements IAdapterFixedViewSize {
  protected static final boolean DEBUG = false;
  /**
   * Subclasses must assign this list before the adapter is queried, because getCount and getItem
   * read it directly.
   */
  protected ArrayList<Type>      mBackgrounds;
  protected int                  mViewsCreated = 0;
  protected Bitmap               mBitmapLoading;
  protected Bitmap               mBitmapError;
  protected CWMResources         mCWMResources;
  protected UIController         mController;
  protected Context              mContext;
  /**
   * Side of the square used for the loading placeholder, the error placeholder and the bitmap
   * storage, and the height of every view.
   */
  protected final int            mBackgroundHeight;
  protected BitmapLookAndFeel    mBmpStorage;

  /**
   * Contract for list entries: an Id for the background and whether it applies to all pages.
   */
  public abstract static interface IBackground {
    public abstract Id getUri();

    public abstract boolean isForAllPages();
  }

  /**
   * mContext and mBackgroundHeight are assigned before the two placeholder factories run, because
   * both of them read those fields.
   */
  public AbsAdapterBackgrounds(UIController controller, float aspectRatio, final int height) {
    mCWMResources = controller.getCEWE().getModule(CWMResources.class);
    mContext = controller.getContext();
    mController = controller;
    mBackgroundHeight = height;
    mBitmapLoading = createBitmapLoading();
    mBitmapError = createBitmapError();
    mBmpStorage = BitmapLookAndFeelFactory.fitInside(AndroidGraphics.getInstance(), height, height);
  }

  /**
   * Set only through setBackgroundOrientation; nothing in this class reads it.
   */
  protected UtilWDYPPM.Orientation mBackgroundOrientation;

  public void setPageAspectRatio(float aspectRatio) {
  }

  public void setBackgroundOrientation(UtilWDYPPM.Orientation background) {
    mBackgroundOrientation = background;
  }

  @Override
  public int getViewWidth() {
    final int width;
    if(UtilOrientation.isDeviceInLandscapeMode(mController)) {
      width = (int) (mBackgroundHeight * 1.35f);
    } else {
      width = (int) (mBackgroundHeight * 0.88f);

    }
    return width;
  }

  @Override
  public int getViewHeight() {
    return mBackgroundHeight;
  }

  protected Bitmap createBitmapLoading() {
    return IconFactory.createBitmapLoading(mContext, mBackgroundHeight, mBackgroundHeight);
  }

  protected Bitmap createBitmapError() {
    // Draws a dark 0xff222222 square inset by 2 dip, then the alert icon scaled to fit 76% of the
    // height and centred. Both drawing steps measure from the full height, while the bitmap side
    // is the height minus 5 dip.
    final int distance = UIProperties.dipToPix(5);
    final int border = UIProperties.dipToPix(2);
    final int size = mBackgroundHeight - distance * 1;

    Bitmap error = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(error);

    Paint local = new Paint();
    local.setColor(0xff222222);
    local.setFilterBitmap(true);

    canvas.drawRect((float) border, border, mBackgroundHeight - border, mBackgroundHeight - border, local);

    int estSize = (int) (mBackgroundHeight * 0.76f);

    Bitmap iconAlert = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_alert);

    float scale = UtilMath.fitInside(iconAlert.getWidth(), iconAlert.getHeight(), estSize, estSize);

    // The canvas is scaled afterwards, so the centre is computed in unscaled units: with height
    // 100 and scale 2, middle is 25, and a 20 pixel wide icon placed at 15 ends up spanning 30 to
    // 70, centred on 50.
    float middle = mBackgroundHeight / scale / 2;
    float x = ((int) (middle - iconAlert.getWidth() / 2));
    float y = ((int) (middle - iconAlert.getHeight() / 2));

    canvas.scale(scale, scale);
    canvas.drawBitmap(iconAlert, (int) x, (int) y, local);

    return error;
  }

  @Override
  public int getCount() {
    return mBackgrounds.size();
  }

  @Override
  public Type getItem(int position) {
    return mBackgrounds.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

}
