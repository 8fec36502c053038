/*
 * List adapter showing one icon row for every value of InlineElementLayouter.Mode, in enum
 * declaration order. getView reuses a recycled ViewAlignment or creates a new one, then hands it
 * the mode at that position. ViewAlignment is a LinearLayout with a single ImageView capped at 35
 * dip high. setAlignment recycles the bitmap the view already owns before decoding the icon for
 * the new mode. getStringToMode maps the same modes to localized labels.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.html.BlockElement.InlineElementLayouter;
import de.brilaro.html.BlockElement.InlineElementLayouter.Mode;

public class AdapterAlignment extends BaseAdapter {

  private Context                          mContext;
  /**
   * Taken once from Mode.values(), so a list position indexes the enum order directly.
   */
  private InlineElementLayouter.Mode[] mModes;

  public AdapterAlignment(Context context){
    mContext = context;
    mModes = InlineElementLayouter.Mode.values();
  }

  @Override
  public int getCount() {
    return mModes.length;
  }

  @Override
  public Mode getItem(int position) {
    return mModes[position];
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
  public View getView(int position, View convertView, ViewGroup parent) {
    // The cast relies on every view given back for reuse being one this method created; with a
    // single view type, that is a ViewAlignment.
    ViewAlignment view = (ViewAlignment)convertView;

    if(view == null) {
      view = new ViewAlignment(mContext);
    }
    view.setAlignment(getItem(position));
    return view;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  /**
   * Inner class, so each instance keeps a reference to the adapter.
   */
  class ViewAlignment extends LinearLayout{

    private ImageView mImg;
    private Resources mRes;
    private Bitmap mBmp;
    /**
     * The 35 dip maximum icon height converted to pixels, computed for each instance in init.
     */
    private int MAX_HEIGHT;

    public ViewAlignment(Context context) {
      super(context);
      init(context);
    }
    
    public ViewAlignment(Context context, Mode alignment) {
    	super(context);
    	init(context);
    	setAlignment(alignment);
    }

    /**
     * Both constructors call this before anything else, because setAlignment needs mImg and mRes
     * to be set.
     */
    private void init(Context context){
      mRes = context.getResources();
      MAX_HEIGHT = UIProperties.dipToPix(35);
      mImg = new ImageView(context);
      mImg.setMaxHeight(MAX_HEIGHT);
      // adjustViewBounds lets the 35 dip height cap shrink the width in proportion, keeping the
      // icon's aspect ratio.
      mImg.setAdjustViewBounds(true);
      int bottomAndTopPadding = UIProperties.dipToPix(5);
      int topPadding = UIProperties.dipToPix(10);
      // The resulting padding is 5 dip at the top and 10 dip at the bottom, with none at the
      // sides.
      mImg.setPadding(0, bottomAndTopPadding, 0, topPadding);

      int sidePadding = UIProperties.dipToPix(10);
      LinearLayout.LayoutParams param = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // The 10 dip horizontal spacing comes from the image's layout margins rather than its
      // padding.
      param.leftMargin= sidePadding;
      param.rightMargin = sidePadding;
      addView(mImg,param);
    }
    
    public void setAlignment(Mode alignment){
    	// The view owns its decoded bitmap, so the previous one is recycled before it is replaced;
    	// a view reused by getView therefore frees its old icon on every bind.
    	if(mBmp != null){
    		mBmp.recycle();
    	}
    	mBmp = getBitmapToMode(alignment);
    	mImg.setImageBitmap(mBmp);
    }

    private Bitmap getBitmapToMode(Mode alignment){
      // -1 marks a mode with no case below; such a mode yields null, and the ImageView is then
      // cleared.
      int resBitmap = -1;
      switch (alignment) {
        case LEFT:
          resBitmap = R.drawable.uis_editor_icon_alignment_center_left;
          break;
        case RIGHT:
          resBitmap = R.drawable.uis_editor_icon_alignment_center_right;
          break;
        case CENTER:
          resBitmap = R.drawable.uis_editor_icon_alignment_center_center;
          break;
        case BOTTOM:
          resBitmap = R.drawable.uis_editor_icon_alignment_bottom_center;
          break;
        case JUSTIFY:
          resBitmap = R.drawable.uis_editor_icon_alignment_block;
          break;
        case TOP:
          resBitmap = R.drawable.uis_editor_icon_alignment_top_center;
          break;
        case TOP_LEFT:
          resBitmap = R.drawable.uis_editor_icon_alignment_top_left;
          break;
        case TOP_RIGHT:
          resBitmap = R.drawable.uis_editor_icon_alignment_top_right;
          break;
        case BOTTOM_LEFT:
          resBitmap = R.drawable.uis_editor_icon_alignment_bottom_left;
          break;
        case BOTTOM_RIGHT:
          resBitmap = R.drawable.uis_editor_icon_alignment_bottom_right;
          break;
      }
      if(resBitmap != -1) {
        return BitmapFactory.decodeResource(mRes, resBitmap);
      } else {
        return null;
      }
    }

    /**
     * Any mode without a case falls to default and throws a RuntimeException.
     */
    private String getStringToMode(Mode layoutMode) {
      switch (layoutMode) {
        case LEFT:
          return mRes.getString(R.string.pb_text_alignment_left);
        case RIGHT:
          return mRes.getString(R.string.pb_text_alignment_right);
        case CENTER:
          return mRes.getString(R.string.pb_text_alignment_center);
        case BOTTOM:
          return mRes.getString(R.string.pb_text_alignment_bottom);
        case JUSTIFY:
          return mRes.getString(R.string.pb_text_alignment_justify);
        case TOP:
          return mRes.getString(R.string.pb_text_alignment_top);
        case TOP_LEFT:
          return mRes.getString(R.string.pb_text_alignment_top_left);
        case TOP_RIGHT:
          return mRes.getString(R.string.pb_text_alignment_top_right);
        case BOTTOM_RIGHT:
          return mRes.getString(R.string.pb_text_alignment_bottom_right);
        case BOTTOM_LEFT:
          return mRes.getString(R.string.pb_text_alignment_bottom_left);
        default:
          throw new RuntimeException("Aligment not support");
      }
    }
  }
}
