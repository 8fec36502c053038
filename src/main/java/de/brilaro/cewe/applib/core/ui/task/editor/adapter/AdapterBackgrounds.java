/*
 * Concrete background adapter whose entry list is rebuilt by setModel from a pinned mandatory
 * list, an optional list, two ensured background files and a colour picker tile. A null entry
 * becomes a narrow spacer view. File entries are decoded off the UI thread through
 * Globals.UIExecutor, and colour entries are painted as solid bitmaps. The picker tile shows a
 * localized label over mColorPickerColor. getView stores the drawn item's Id string in the view
 * tag and returns a reused view unchanged when the tag already matches.
 * insertMandatoryBackgrounds, showOptionalBackgrounds and setColorPickerColor each rebuild the
 * list or refresh the views.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.Globals;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.help.DynamicHelpBuilder;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDEHandlerViewBackgroundBar;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBackground;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarDnD;
import de.brilaro.cewe.resources.CWColor;
import de.brilaro.wdg.android.AndroidCanvas;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wdg.android.AndroidPaint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class AdapterBackgrounds extends AbsAdapterBackgrounds {
  /**
   * Inner class wrapping the Id of a background file; getBackground and getUri return the same Id.
   */
  public class BackgroundFile implements IBackground {
    private Id vdo;

    public BackgroundFile(Id vdo) {
      this.vdo = vdo;
    }

    public Id getBackground() {
      return vdo;
    }

    @Override
    public Id getUri() {
      return vdo;
    }

    @Override
    public boolean isForAllPages() {
      return false;

    }

    public boolean showWithSeparator() {
      return false;

    }
  }

  /**
   * Static entry holding a CWColor, whose Id comes from the colour's getVdo.
   */
  public static class BackgroundColor implements IBackground {

    private CWColor color;

    public BackgroundColor(CWColor color) {
      this.color = color;
    }

    public CWColor getColor() {
      return color;
    }

    public String toString() {
      return color.getId() + "";
    }

    @Override
    public Id getUri() {
      return color.getVdo();
    }

    @Override
    public boolean isForAllPages() {
      return false;

    }
  }

  /**
   * Holds no colour of its own: each call reads the adapter's current mColorPickerColor, so the
   * tile follows setColorPickerColor.
   */
  public class BackgroundColorPicker implements IBackground {

    public String toString() {
      return "" + mColorPickerColor.getId();
    }

    public CWColor getColor() {
      return mColorPickerColor;
    }

    @Override
    public Id getUri() {
      return mColorPickerColor.getVdo();
    }

    @Override
    public boolean isForAllPages() {
      return false;

    }
  }

  /**
   * Marks itself IUnexportable for the drag-and-drop handler, and getItemViewType gives it its own
   * view type.
   */
  public class ShowMoreBackgroundColors implements IBackground, DnDEHandlerViewBackgroundBar.IUnexportable {

    @Override
    public Id getUri() {
      return ID_SHOW_MORE;
    }

    @Override
    public boolean isForAllPages() {
      return false;

    }

  }

  private boolean mEnableReducedBackgrounds;
  private List<Id> mOptionalBackgrounds = new ArrayList<Id>();
  private List<Id> mMandatoryBackgrounds = new ArrayList<Id>();
  private boolean mShowOptionalBackgrounds = true;
  /**
   * These initializers run after the superclass constructor returns, which is why mCWMResources is
   * already set when they are read.
   */
  private List<CWColor> mColors = mCWMResources.getFactory().getBackgroundProvider().getMultiColorBackgrounds();
  private CWColor mColorPickerColor = mColors.get(86);
  private DataSourcePool mBackgroundSource = mCWMResources.getFactory().getVFSPool();
  /**
   * Static, so every ShowMoreBackgroundColors entry reports the same Id.
   */
  public static Id ID_SHOW_MORE = Id.create(AdapterBackgrounds.class.getName(), "showMore");

  public AdapterBackgrounds(UIController controller, float aspectRatio, final int height) {
    // mMandatoryBackgrounds is still empty here, so every default editor background ends up in the
    // optional list.
    super(controller, aspectRatio, height);
    mEnableReducedBackgrounds = mContext.getResources().getBoolean(R.bool.enable_reduced_backgrounds);

    setModel(mCWMResources.getFactory().getBackgroundProvider().getDefaultEditorBackgrounds());
  }

  public void showOptionalBackgrounds(boolean showOptionalBackgrounds) {
    // The list is rebuilt from the current optional list; false hides optional entries only when
    // reduced backgrounds are off, because reduced mode forces showMore to true.
    mShowOptionalBackgrounds = showOptionalBackgrounds;
    setModel(mOptionalBackgrounds);
  }

  public boolean isShowingOptionalBackgrounds() {
    return mShowOptionalBackgrounds;
  }

  public boolean isReducedBackgrounds() {
    return mEnableReducedBackgrounds;
  }

  @Override
  public int getViewTypeCount() {
    return 3;
  }

  public boolean isItemIdColorPicker(int index) {
    return mBackgrounds.get(index) instanceof BackgroundColorPicker;
  }

  private static final int TYPE_BITMAP        = 0;
  private static final int TYPE_EMPTY         = 1;
  private static final int TYPE_SHOW_MORE_BCK = 2;

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    // The spacer is created fresh on every call and never reused, and onMeasure forces its width
    // to exactly half of UIProperties.GetMinSize().
    if(mBackgrounds.get(position) == null) {
      // empty entries are shown as a spacer of half the minimum size
      View spacer = new View(mContext) {

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
          super.onMeasure(MeasureSpec.makeMeasureSpec(UIProperties.GetMinSize() / 2, MeasureSpec.EXACTLY), heightMeasureSpec);
        }

      };
      spacer.setLayoutParams(new ViewGroup.LayoutParams(UIProperties.GetMinSize() / 2, ViewGroup.LayoutParams.MATCH_PARENT));
      return spacer;
    }
    final IBackground b = (IBackground) mBackgrounds.get(position);

    final int width = getViewWidth();
    
    if(!(convertView instanceof ViewBackground)) {
      convertView = new ViewBackground(mContext, mBitmapLoading, mBitmapError);
    }
    ViewBackground bar = (ViewBackground)convertView;
    // The click-listener tag is cleared on every bind, so a reused view does not carry a listener
    // over from its previous item.
    bar.setTag(ViewBarDnD.VIEW_ONCLICK_LISTENER_TAG, null);

    bar.setSize(width, mBackgroundHeight);
    if(b instanceof BackgroundFile) {
      // The plain tag holds the Id string of the item already drawn, so a matching reused view
      // skips decoding altogether.
      if(bar.getTag() != null && bar.getTag().equals(((BackgroundFile)b).getBackground().toString())) {
        return bar;
      }
      // The old bitmap is taken out of the view and destroyed before a new decode is submitted.
      IBitmap oldBitmap = bar.getBitmapAndNullIt();
      if(oldBitmap != null) {
        oldBitmap.destroy();
      }

      final Id backgroundId = ((BackgroundFile)b).getBackground();
      bar.setBitmap(Globals.UIExecutor.submit(new Callable<IBitmap>() {
        @Override
        public IBitmap call() throws Exception {
          // Any Throwable from decoding, Errors included, is rewrapped as an Exception so it
          // reaches the Future returned by submit.
          try {
            return UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), mBackgroundSource, backgroundId, Scale.scaleToFitInside(mBackgroundHeight, mBackgroundHeight)).get();
          } catch(Throwable t) {
            throw new Exception(t);
          }
        }
      }));
      // Tagged right after submitting, so a later bind for the same file returns early even while
      // the decode is still pending.
      bar.setTag(((BackgroundFile)b).getBackground().toString());
      bar.setSize(getViewWidth(), getViewHeight());
    } else if(b instanceof BackgroundColor) {
      if(bar.getTag() != null && bar.getTag().equals(((BackgroundColor)b).getUri().toString())) {
        return bar;
      }

      // A new bitmap of the view's width and height is filled with the entry's colour.
      Bitmap bmp = Bitmap.createBitmap(width, mBackgroundHeight, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bmp);
      canvas.drawColor(((BackgroundColor)b).getColor().getColor());
      bar.setBitmap(bmp);
      bar.setTag(((BackgroundColor)b).getUri().toString());
    } else {
      final Bitmap bmp = Bitmap.createBitmap(width, mBackgroundHeight, Bitmap.Config.ARGB_8888);
      final AndroidPaint paint = new AndroidPaint();
      paint.setAntiAlias(true);
      paint.setDither(true);
      paint.setFilterBitmap(true);

      String otherColorStr = "" + mContext.getResources().getString(R.string.other_choose_color);

      String[] words = otherColorStr.split(" ");
      paint.setColor(mColorPickerColor.getColorShiftet());
      final Canvas canvas = new Canvas(bmp);
      canvas.drawColor(mColorPickerColor.getColor());
      final float textSizePix = UIProperties.dipToPix(15);
      DynamicHelpBuilder.drawTextIntoBoundaries(new AndroidCanvas(canvas), 0, 0, bmp.getWidth(), bmp.getHeight(), paint, words, textSizePix);
      bar.setBitmap(bmp);
      bar.setTag("pick color");
    }

    return bar;
  }

  void showOptionalBackgrounds() {
    mShowOptionalBackgrounds = true;
    setModel(mOptionalBackgrounds);
  }

  @Override
  public int getItemViewType(int position) {
    if(mBackgrounds.get(position) instanceof ShowMoreBackgroundColors) {
      return TYPE_SHOW_MORE_BCK;
    } else if(mBackgrounds.get(position) != null) {
      return TYPE_BITMAP;
    } else {
      return TYPE_EMPTY;
    }

  }

  public void setColorPickerColor(CWColor c) {
    mColorPickerColor = c;
    // Invalidating forces the views to be rebuilt, so the picker tile is redrawn in the new
    // colour.
    notifyDataSetInvalidated();
  }

  public CWColor getColorPickerColor() {
    return mColorPickerColor;
  }

  /**
   * The file cw/backgrounds/vdoId is appended only when no mandatory Id, and, outside reduced
   * mode, no optional Id, has vdoId as its last segment. For example, an optional Id ending in
   * "201" means nothing is added for "201", because that Id is listed later anyway.
   */
  protected void ensureBackgroundColor(List<IBackground> thisBackgrounds, String vdoId) {
    for(Id id : mMandatoryBackgrounds) {
      if(id != null && vdoId.equals(id.getLastSegment())) { return; }
    }
    if(!mEnableReducedBackgrounds) {
      for(Id id : mOptionalBackgrounds) {
        if(id != null && vdoId.equals(id.getLastSegment())) { return; }
      }
    }
    thisBackgrounds.add(new BackgroundFile(Id.create("cw", "backgrounds", vdoId)));
  }

  public void setModel(List<Id> backgrounds) {
    // The final order is: the mandatory entries, then the two ensured files and the picker if
    // showMore, then the optional entries if showMore and reduced mode is off. For example,
    // mandatory [A], input [A, B, null] and showMore true give A, the ensured files, the picker, B
    // and a spacer.
    if(mBackgrounds == null) {
      mBackgrounds = new ArrayList<IBackground>();
    }
    mBackgrounds.clear();

    // A fresh list is assigned instead of clearing the old one, because callers pass
    // mOptionalBackgrounds itself as backgrounds, and clearing it would empty the loop below.
    mOptionalBackgrounds = new ArrayList<Id>();
    for(Id id : backgrounds) {
      if(!mMandatoryBackgrounds.contains(id)) {
        mOptionalBackgrounds.add(id);
      }
    }

    boolean showMore = mShowOptionalBackgrounds;
    if(mEnableReducedBackgrounds) {
      showMore = true;
    }

    for(Id id : mMandatoryBackgrounds) {
      if(id != null) {
        mBackgrounds.add(new BackgroundFile(id));
      } else {
        // A null mandatory Id becomes a null entry, which getView shows as a spacer.
        mBackgrounds.add(null);
      }
    }

    if(showMore) {
      ensureBackgroundColor(mBackgrounds, "201");
      ensureBackgroundColor(mBackgrounds, "212");
      mBackgrounds.add(new BackgroundColorPicker());
    }

    if(showMore && !mEnableReducedBackgrounds) {
      for(Id id : mOptionalBackgrounds) {
        if(id != null) {

          if(!mMandatoryBackgrounds.contains(id)) {
            mBackgrounds.add(new BackgroundFile(id));
          }
        } else {
          mBackgrounds.add(null);
        }
      }
    }
    notifyDataSetChanged();
  }

  public void insertMandatoryBackgrounds(List<Id> mandatory) {
    // Inserting at indexes 0 to n-1 puts the new Ids ahead of the existing mandatory ones in their
    // given order: [X] plus [A, B] gives [A, B, X].
    for(int i = 0; i < mandatory.size(); i++) {
      mMandatoryBackgrounds.add(i, mandatory.get(i));
    }
    // The rebuild also removes the newly mandatory Ids from the optional list.
    setModel(mOptionalBackgrounds);
  }
}
