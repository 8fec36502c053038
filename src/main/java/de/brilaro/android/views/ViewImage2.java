/*
 * ViewImage2 shows a bitmap that is either set directly or loaded asynchronously from a
 * DataSourcePool by id. setImageAsync only records the pool and the new id and invalidates the
 * view. The next onDraw draws a spinner, promotes mImgIdNew to mImgIdCurrent and builds a load job
 * for the current scale type. setJob holds that job until onAttachedToWindow creates the
 * AsyncBitmap, then MyAsyncBitmapCallbacks stores the result in mBitmapCurrent or sends failures
 * to setViewStateToError. That method asks the IBitmapInfoProvider chain for an info button, or
 * installs the static default error action. onMeasure sizes the view from the bitmap, the
 * ImageInfo or the measure specs, and precomputes the source and destination rects that onDraw
 * uses.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.bitmap.AsyncBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.IViewHasSelectionAnimation;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.animation.AnimationAlpha;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.ISourceNameProvider;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.UtilMath;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Err;
import std.Function;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * A view group that shows a bitmap, either set directly or loaded asynchronously from a data source, together with
 * loading, error and selection states.
 */
public class ViewImage2 extends ViewGroup implements DnDAbleView, Destroyable, IViewStateError, IViewHasSelectionAnimation {

   private static final boolean DEBUG = false;
   private static final boolean DEBUG_RELOAD = false;
   private static final boolean DEBUG_CFWA_4223 = false;
   private static final boolean DEBUG_DELAY_LOADING_ASYNC = false;


   /**
    * Static and shared by every instance. init decodes it once, for the first view created, and
    * onDraw draws it rotated as the loading spinner; onMeasure derives mSrcLoading and mDstLoading
    * from its size.
    */
   private static Bitmap mBitmapLoading = null;
   /**
    * Maps each view's identity hash code to the stack captured in init while mTrackAllocations is
    * set; finalize reads the entry to report where a leaked view was created, then removes it.
    */
   private static final Map<Integer, StackTraceElement[]> mAllocations = new TreeMap<Integer, StackTraceElement[]>();
   /**
    * Used only while no bitmap is present, so onMeasure can size the view from the rotated image
    * size before loading finishes; setImage and a successful load clear it.
    */
   private ImageInfo mImgInfo;
   /**
    * Requested id not yet submitted for loading; onDraw moves it into mImgIdCurrent when it starts
    * the load and then sets it to null.
    */
   private Id mImgIdNew;
   private Id mImgIdCurrent;
   /**
    * Pool from the last setImageAsync call, reused by retries and by the info button's reload;
    * setImage and destroy clear it.
    */
   private DataSourcePool mLastImgDataSourcePool;


   /**
    * Consulted in insertion order by getBitmapInfo after a load error; the first provider that
    * returns a present info wins.
    */
   private ArrayList<IBitmapInfoProvider> mBitmapInfoProviders;
   private State mState = State.EMPTY;
   /**
    * Captured just before a successful load switches to OK, so the fade-in in onDraw can paint the
    * loading or error colour under the fading bitmap.
    */
   private State mLastState;


   /**
    * Exists only between attach (or setJob while attached) and destroy or setImage; callbacks
    * compare their own instance with this field to drop events from a replaced one.
    */
   private AsyncBitmap mAsyncBitmap;

   private boolean mInfoBtnEnabled = true;
   private ImageButton mInfoBtn;
   /**
    * dispatchDraw of this frame draws children only while mDrawingSelection is true, so the normal
    * ViewGroup child pass skips it and decorations appear only when drawSelection paints them over
    * the image. The frame also serves as the lock for decoration access.
    */
   private FrameLayout mDecorationFrame;
   private Rect mDecorationFramePadding;
   /**
    * The running provider lookup started by setViewStateToError; it is interrupted whenever a new
    * image is set, a new lookup starts, or the view is destroyed.
    */
   private Task mTaskGetBitmapInfo;

   /**
    * At most one load job waits here; a later setJob before the AsyncBitmap exists replaces it,
    * and createAsyncBitmapAndRunPendingJob runs it once and clears it.
    */
   private Runnable mPendingJob;


   private final String mDebugTag;
   /**
    * Created with bitmap filtering; its alpha is changed per frame during the fade-in and reset to
    * 255 afterwards.
    */
   private final Paint mPaint;
   private Bitmap mBitmapCurrent;
   /**
    * Both rects are filled by computeDrawRects during measuring and after a load whose size
    * differs; onDraw and drawDnD map mSrc of the bitmap onto mDst.
    */
   private Rect mSrc = new Rect();
   private Rect mDst = new Rect();
   protected Rect mSrcLoading = new Rect();
   protected Rect mDstLoading = new Rect();
   /**
    * Limits applied in the measure helpers; the minimums are also set through the setMinimumWidth
    * and setMinimumHeight overrides.
    */
   private int mMaxWidth = Integer.MAX_VALUE;
   private int mMaxHeight = Integer.MAX_VALUE;
   private int mMinWidth = 0;
   private int mMinHeight = 0;
   private ScaleType mScaleType = ScaleType.FIT_INSIDE;
   private Gravity mGravity = Gravity.CENTER;

   /**
    * Bitmap size that layout works with. It starts at 256 in init and, while no bitmap is set,
    * onMeasure overwrites it with the content area so the draw rects fill the view.
    */
   private int mBmpWidth;
   private int mBmpHeight;
   /**
    * While true, onDraw skips the background and the bitmap and draws only the decorations.
    */
   private boolean mShowDragging;

   private boolean mSelectionAnimationEnabled = false;
   private boolean mIsBgVisibleWithImage = true;
   private float mSelectionScale = 1;
   /**
    * Flat fills: the loading colour under the spinner, behind a selected bitmap and under a
    * fade-in after loading; the error colour in ERROR and under a fade-in after an error; the fit
    * colour is passed to the fill look-and-feel.
    */
   private int mColorLoading = 0xFFd2d2d2;
   private int mColorError = 0xFF383737;
   private int mColorFitInside = 0xFF383737;
   private String mAsyncBitmapDebugTag = "no_tag";
   /**
    * True only inside drawSelection, which lets the decoration frame draw its children.
    */
   private boolean mDrawingSelection;

   /**
    * These animations are never attached to a view; onDraw polls getTransformation with the
    * current animation time and invalidates again until each has ended.
    */
   private Animation mAnimSelection;
   private Animation mAnimSetBitmap;

   private float mLoadingBitmapRotation = 0;
   private Paint mPaintLoading;
   /**
    * One Transformation shared by the fade and the selection animation, overwritten by each poll
    * before it is read.
    */
   private Transformation mTrans = new Transformation();
   /**
    * Recomputed on every onMeasure from the measure specs; computePreferredBitmapSize uses it to
    * choose the size requested from the loader.
    */
   private Size mPrefferedViewSize;

   /**
    * Incremented on attach and decremented on detach; setJob creates the AsyncBitmap only while it
    * is positive, and finalize treats a positive value as a view collected while attached.
    */
   private int mAttachCount;

   /**
    * True when the last frame drew the bitmap scaled below 1, so startAnimIfNeeded can tell a
    * selection change from a repeated call.
    */
   private boolean mLastSelected = false;

   private Optional<ISourceNameProvider> mSourceNameProvider = Optional.none();

   private static boolean mTrackAllocations;

   /**
    * Static, so one handler serves every ViewImage2; setDefaultErrorHandlerAction replaces it and
    * setViewStateToErrorDefaultDlg reads it when the error button is clicked.
    */
   private static ErrorHandlerAction mDefaultErrorHandlerAction = (context, err, sourceNameProvider, tryReloadCurrentImage) -> defaultErrorHandlerAction(context, err, sourceNameProvider, tryReloadCurrentImage);

   /**
    * All three constructors set the final debug tag and paint in the same way before init, which
    * needs both in place.
    */
   public ViewImage2(Context context) {
      super(context);
      mDebugTag = "VI2_" + System.identityHashCode(this);
      mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
      init(context);
   }

   public ViewImage2(Context context, @Nullable AttributeSet attrs) {
      super(context, attrs);
      mDebugTag = "VI2_" + System.identityHashCode(this);
      mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
      init(context);
   }

   public ViewImage2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      mDebugTag = "VI2_" + System.identityHashCode(this);
      mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
      init(context);
   }

   //------------------------------------------------------------------------------------------------------------------
   @Override
   public void startAnimIfNeeded() {
      // An animation starts only on a transition: selected while the last frame was unscaled
      // shrinks the image, and unselected while the last frame was scaled grows it back to 1.
      if (isSelected()) {
         if (!mLastSelected) {
            mAnimSelection = new AnimSelect();
            mAnimSelection.start();
         }
      } else {
         if (mLastSelected) {
            mAnimSelection = createAnimDeselect(false);
            mAnimSelection.start();
         }
      }
   }

   /**
    * Returns its argument so a caller can keep the provider and remove it later with
    * removeBitmapInfoProvider.
    */
   public IBitmapInfoProvider addBitmapInfoProvider(IBitmapInfoProvider bitmapInfoProvider) {
      mBitmapInfoProviders.add(bitmapInfoProvider);
      return bitmapInfoProvider;
   }

   public void setSourceNameProvider(ISourceNameProvider sourceNameProvider) {
      // Null is stored as none; setViewStateToErrorDefaultDlg converts it back to null when it
      // calls the error handler.
      if (sourceNameProvider == null) {
         mSourceNameProvider = Optional.none();
      } else {
         mSourceNameProvider = Optional.some(sourceNameProvider);
      }
   }

   public void addBitmapInfoProvider(List<IBitmapInfoProvider> bitmapInfoProviders) {
      mBitmapInfoProviders.addAll(bitmapInfoProviders);
   }

   public boolean removeBitmapInfoProvider(IBitmapInfoProvider bitmapInfoProvider) {
      return mBitmapInfoProviders.remove(bitmapInfoProvider);
   }

   public boolean removeAllBitmapInfoProviders() {
      // Returns true only if at least one provider was removed.
      boolean wasEmpty = mBitmapInfoProviders.isEmpty();
      mBitmapInfoProviders.clear();
      return !wasEmpty;
   }

   public void setLoadingColor(int color) {
      mColorLoading = color;
   }

   public void setErrorColor(int color) {
      mColorError = color;
   }

   protected float getSelectionScale() {
      // Shrinks the image just enough that the checkbox corner clears it. For a 200x200 view with
      // the checkbox centred at (180,20): dx = 200 - 20*1.25 = 175, dy = 200 - 20*1.25 = 175,
      // giving 0.875. Without a visible decoration the factor is 0.9.
      final SelectionDecoration decoration = getDecoration(SelectionDecoration.class);
      final float sw = 1.25f;
      if (decoration != null && decoration.getVisibility() != GONE) {
         Rect r = decoration.getImageRect();
         float dx = getMeasuredWidth() - (getMeasuredWidth() - r.centerX()) * sw;
         float dy = getMeasuredHeight() - r.centerY() * sw;
         return Math.min(dx / getMeasuredWidth(), dy / getMeasuredHeight());

      }
      return 0.9f;

   }

   private AnimDeselect createAnimDeselect(boolean instantly) {
      // With instantly the animation runs from 1 to 1, so it ends unscaled without any visible
      // shrinking.
      return new AnimDeselect(instantly ? 1f : getSelectionScale(), 1f);
   }

   @Override
   public void setSelected(boolean selected) {
      // The decoration is updated before the early return, so it follows every call even when the
      // view's own selection state does not change.
      final SelectionDecoration decoration = getDecoration(SelectionDecoration.class);
      if (decoration != null) {
         decoration.setSelected(selected);
      }
      if (selected == isSelected()) {
         return;
      }
      super.setSelected(selected);
      invalidate();

   }

   private void init(Context context) {
      // A ViewGroup skips onDraw by default; without this line neither the bitmap nor the spinner
      // would ever be drawn.
      setWillNotDraw(false);
      setDrawingCacheEnabled(false);
      // Records the creating stack only while tracking is on; finalize removes the entry again.
      if (mTrackAllocations) {
         synchronized (mAllocations) {
            mAllocations.put(System.identityHashCode(this), Thread.currentThread().getStackTrace());
         }
      }
      mBmpWidth = 256;
      mBmpHeight = 256;
      // The spinner bitmap is static, so it is decoded from resources only once for all views.
      if (mBitmapLoading == null) {
         mBitmapLoading = BitmapFactory.decodeResource(context.getResources(), R.drawable.spinner_76_inner_holo);
      }
      mPaintLoading = new Paint();
      mPaintLoading.setAlpha(0xaa);
      mPaintLoading.setAntiAlias(true);
      mPaintLoading.setFilterBitmap(true);
      // The info button is a real child and starts GONE; the error paths later show it centred
      // with a provider icon or the broken-image icon.
      mInfoBtn = new ImageButton(context);
      mInfoBtn.setBackgroundResource(R.drawable.viewimage_btn_info);
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         mInfoBtn.setForegroundGravity(android.view.Gravity.CENTER);
      }
      mInfoBtn.setVisibility(GONE);
      mInfoBtn.setAlpha(0.9f);
      addView(mInfoBtn);
      mBitmapInfoProviders = new ArrayList<>();
      mDecorationFrame = new FrameLayout(getContext()) {
         @Override protected void dispatchDraw(Canvas canvas) {
            if (!mDrawingSelection) {
               return;
            }
            super.dispatchDraw(canvas);
         }


      };
      // The frame is added as a child so decorations take part in measure and layout, and the call
      // below makes it visible again.
      mDecorationFrame.setVisibility(GONE);
      addView(mDecorationFrame);
      setDecorationsVisibility(View.VISIBLE);
      final SelectionDecoration decoration = new SelectionDecoration(getContext());
      // A SelectionDecoration is always installed, so getSelectionScale and
      // setSelectionCheckboxStyle find one unless a caller removes it.
      addDecoration(decoration);
   }

   private String getInternalID() {
      return mDebugTag;
   }

   private void createAsyncBitmapAndRunPendingJob() {
      // The callbacks learn their instance only after creation; until setInstance runs they
      // compare null with mAsyncBitmap and ignore every event.
      MyAsyncBitmapCallbacks cb = new MyAsyncBitmapCallbacks();
      mAsyncBitmap = AsyncBitmap.create(cb);
      cb.setInstance(mAsyncBitmap);
      mAsyncBitmapDebugTag = "VI2_" + System.identityHashCode(this);
      mAsyncBitmap.setDebugTag(mAsyncBitmapDebugTag);
      // handle all stuff we already got
      if (mPendingJob != null) {
         mPendingJob.run();
         mPendingJob = null;
      }
   }

   protected void deleteAsyncBitmap() {
      // Destroying the loader and nulling the field makes callbacks from it fail the instance
      // check, so late results from an earlier request are dropped.
      if (mAsyncBitmap != null) {
         mAsyncBitmap.destroy();
         mAsyncBitmap = null;
      }
   }

   private void getBitmapInfo(final Task.SettableTask<Optional<IBitmapInfoProvider.IBitmapInfo>> resultBitmapInfoTask,
                              final Iterator<IBitmapInfoProvider> bitmapInfoProviderIterator,
                              final @NotNull BitmapLookAndFeel.AdvancedBitmapResult res, final @NotNull Id imgId) {
      // Asks providers one at a time: each result callback either completes the shared task with a
      // present info, recurses to the next provider, or, once the iterator is exhausted, completes
      // it with none. The iterator must have at least one element on entry; setViewStateToError
      // checks that the list is not empty.
      final Task<Optional<IBitmapInfoProvider.IBitmapInfo>> resultTask = bitmapInfoProviderIterator.next().getInfo(res, imgId);
      // Provider results are handled on the limited background executor, so only the final
      // completion is moved to the main thread by the caller.
      resultTask.whenDone(Exec.inLimitedBackground(), result -> {
         if (result.isOk() && result.get().isPresent()) {
            resultBitmapInfoTask.set(result);
         } else {
            if (bitmapInfoProviderIterator.hasNext()) {
               getBitmapInfo(resultBitmapInfoTask, bitmapInfoProviderIterator, res, imgId);
            } else {
               resultBitmapInfoTask.set(Result.ok(Optional.none()));
            }
         }
         return Result.none();
      });
   }

   private static Bitmap colorBitmap(Context context, int id, int color) {
      // Copies the resource into a mutable ARGB_8888 bitmap, recycles the decoded original and
      // multiplies every pixel by the colour to tint it.
      Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
      Bitmap cmFrame = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvasFrame = new Canvas(cmFrame);
      canvasFrame.drawBitmap(bitmap, 0f, 0f, null);
      bitmap.recycle();
      canvasFrame.drawColor(color, PorterDuff.Mode.MULTIPLY);
      return cmFrame;
   }

   private void startAnimSetBitmap() {
      // Fades from 0 to 1; onDraw polls it to set the paint alpha for the new bitmap.
      mAnimSetBitmap = new AlphaAnimation(0, 1);
      UIProperties.SetDefaultSettingsAnimation(mAnimSetBitmap);
      mAnimSetBitmap.start();
   }

   @Override public final void onDraw(Canvas canvas) {
      // The loading branch runs while in LOADING or while a new id is waiting; the id comparison
      // is by reference, unlike the equals check in setImageAsync.
      if (mState == State.LOADING || mImgIdNew != null && mImgIdNew != mImgIdCurrent) {

         canvas.drawColor(mColorLoading);
         canvas.save();
         canvas.rotate(mLoadingBitmapRotation, mDstLoading.centerX(), mDstLoading.centerY());
         canvas.drawBitmap(mBitmapLoading, mSrcLoading, mDstLoading, mPaintLoading);
         canvas.restore();
         // Advances the spinner 5 degrees per frame and redraws after 10 ms, so the spinner keeps
         // turning for as long as this branch is taken.
         mLoadingBitmapRotation = (5 + mLoadingBitmapRotation) % 360;
         postDelayed(() -> invalidate(), 10);

         // Loading is started from drawing, so a requested image is only fetched once the view is
         // drawn; the target size comes from the last measure.
         if (mImgIdNew != null && mImgIdNew != mImgIdCurrent) {
            Size size = computePreferredBitmapSize();
            setState(State.LOADING);
            // The id moves from new to current before the job is queued, so a second draw does not
            // queue it again.
            mImgIdCurrent = mImgIdNew;
            // The id also travels with the request as its tag, which doLoadCompleteAction compares
            // with mImgIdCurrent to drop stale results.
            Optional<Id> imgId = Optional.some(mImgIdCurrent);
            mImgIdNew = null;

            // FIT_INSIDE and FIT_INSIDE_AND_FILL get matching look-and-feels; every other scale
            // type, NONE included, loads a crop, centred or bottom-aligned by mGravity.
            if (mScaleType == ScaleType.FIT_INSIDE) {
               setJob(() -> mAsyncBitmap.load(mLastImgDataSourcePool, imgId.get(), BitmapLookAndFeelFactory.fitInside(AndroidGraphics.getInstance(), size.w, size.h), imgId));
            } else if (mScaleType == ScaleType.FIT_INSIDE_AND_FILL) {
               setJob(() -> mAsyncBitmap.load(mLastImgDataSourcePool, imgId.get(), BitmapLookAndFeelFactory.fitInsideFill(AndroidGraphics.getInstance(),
               size.w,
               size.h,
               mColorFitInside), imgId));
            } else {
               if (mGravity == Gravity.CENTER) {
                  setJob(() -> mAsyncBitmap.load(mLastImgDataSourcePool, imgId.get(), BitmapLookAndFeelFactory.cropCenter(AndroidGraphics.getInstance(), size.w, size.h), imgId));
               } else {
                  setJob(() -> mAsyncBitmap.load(mLastImgDataSourcePool, imgId.get(), BitmapLookAndFeelFactory.cropCenterBottom(AndroidGraphics.getInstance(), size.w, size.h), imgId));
               }
            }
         }
         // Decorations are drawn over the spinner too, so the checkbox stays visible while
         // loading.
         drawSelection(canvas, isSelected());
      } else {
         if (mState == State.ERROR) {
            // In ERROR only the background and the error colour are drawn; any bitmap still held
            // is not shown.
            super.onDraw(canvas);
            canvas.drawColor(mColorError);
            drawSelection(canvas, isSelected());
            return;
         }

         // Subclass backgrounds go first so that the bitmap and decorations cover them.
         drawAdditionalBackgrounds(canvas);

         if (!mShowDragging) {
            if (mIsBgVisibleWithImage) {
               super.onDraw(canvas);
            }
            if (mBitmapCurrent != null) {
               // While selected or while a selection animation runs, the loading colour fills the
               // view so the gap around the shrunken bitmap is coloured.
               if (mSelectionAnimationEnabled &&
                     (isSelected() ||
                           (mAnimSelection != null && !mAnimSelection.hasEnded()))) {
                  canvas.drawColor(mColorLoading);
               } else if (mAnimSetBitmap != null && !mAnimSetBitmap.hasEnded()) {
                  if (mLastState == State.LOADING) {
                     canvas.drawColor(mColorLoading);
                  } else if (mLastState == State.ERROR) {
                     canvas.drawColor(mColorError);
                  }
               }
               // Each fade frame sets the alpha from the transformation, e.g. 0.5 gives 127, and
               // invalidates to request the next frame.
               if (mAnimSetBitmap != null && !mAnimSetBitmap.hasEnded()) {
                  mAnimSetBitmap.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTrans);
                  mPaint.setAlpha((int)(mTrans.getAlpha() * 255));
                  invalidate();
               } else {
                  mPaint.setAlpha(255);
               }
               // The selection animation's alpha value is used as the scale factor, taken about
               // the centre of the destination rect.
               if (mSelectionAnimationEnabled &&
                     (isSelected() || (mAnimSelection != null && !mAnimSelection.hasEnded()))) {
                  final float selectionScaleFactor;
                  canvas.save();
                  if (mAnimSelection != null && !mAnimSelection.hasEnded()) {
                     mAnimSelection.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTrans);
                     selectionScaleFactor = mTrans.getAlpha();
                     invalidate();
                  } else {
                     // Once the animation has ended a selected view stays at the resting selection
                     // scale.
                     selectionScaleFactor = getSelectionScale();
                  }
                  canvas.scale(selectionScaleFactor, selectionScaleFactor, mDst.centerX(), mDst.centerY());
                  drawImage(canvas, mBitmapCurrent, mSrc, mDst, mPaint);
                  canvas.restore();

                  // Remembers whether this frame was scaled down, which drives startAnimIfNeeded.
                  mLastSelected = selectionScaleFactor < 1f;
               } else {
                  drawImage(canvas, mBitmapCurrent, mSrc, mDst, mPaint);
                  mLastSelected = false;
               }
            }
            // The hook runs whenever the view is not being dragged, even when no bitmap is set.
            postDrawBitmap(canvas);
         }
         drawSelection(canvas, isSelected());
      }
   }

   protected void drawSelection(final Canvas canvas, boolean selected) {
      // The flag opens the decoration frame's dispatchDraw for this one draw call, and finally
      // closes it even if drawing throws.
      mDrawingSelection = true;
      try {
         synchronized (mDecorationFrame) {
            if (mDecorationFrame.getVisibility() == View.VISIBLE) {
               canvas.save();
               // The frame is laid out inside the padding, so the canvas is shifted by the same
               // padding before drawing it.
               canvas.translate(getDecorationFramePadding().left, getDecorationFramePadding().top);
               mDecorationFrame.draw(canvas);
               canvas.restore();
            }
         }
      } finally {
         mDrawingSelection = false;
      }
   }

   protected Rect getDecorationFramePadding() {

      // Returns one reused Rect refreshed from the current padding on each call, so callers should
      // read it at once and not keep it.
      if (mDecorationFramePadding == null) {
         mDecorationFramePadding = new Rect();

      }
      mDecorationFramePadding.set(getPaddingLeft(),
      getPaddingTop(),
      getPaddingRight(),
      getPaddingBottom());
      return mDecorationFramePadding;
   }

   /**
    * Hook drawn after the bitmap and before the decorations.
    */
   protected void postDrawBitmap(Canvas canvas) {
   }

   /**
    * Override point for drawing the bitmap; both the plain and the scaled selection paths go
    * through it.
    */
   protected void drawImage(Canvas canvas, Bitmap image, Rect src, Rect dst, Paint paint) {
      canvas.drawBitmap(image, src, dst, paint);
   }

   public void setImage(IBitmap bitmap) {
      // The IBitmap is converted to a platform Bitmap first; null clears the view like clearImage.
      if (bitmap != null) {
         setImage(AndroidBitmap.createAndroidBitmap(bitmap).unwrap());
      } else {
         setImage((Bitmap)null);
      }
   }

   private void setState(State state) {
      mState = state;
      // Entering LOADING or EMPTY hides the info button; onStateSet runs after every change,
      // including repeats of the same state.
      if (state == State.LOADING || mState == State.EMPTY) {
         mInfoBtn.setVisibility(GONE);
      }
      onStateSet(mState);
   }

   public State getState() {
      return mState;
   }

   /**
    * Hook called after every state change.
    */
   protected void onStateSet(State state) {

   }

   public void clearImage() {
      setImage((Bitmap)null);
   }

   public void setImage(Bitmap bitmap) {

      // Setting an image directly cancels all async work: ids and pool cleared, the loader
      // destroyed so its callbacks are ignored, the pending job dropped and any provider lookup
      // interrupted.
      mLastImgDataSourcePool = null;
      mImgIdCurrent = null;
      mImgIdNew = null;
      mImgInfo = null;

      mBitmapCurrent = null;

      deleteAsyncBitmap();
      mPendingJob = null;
      if (mTaskGetBitmapInfo != null) {
         mTaskGetBitmapInfo.interrupt();
      }

      // The state becomes OK even for null, so an empty view reports OK.
      setState(State.OK);

      mBitmapCurrent = bitmap;
      if (mBitmapCurrent != null) {
         // A size change needs a new measure; an equal size only needs a redraw. Both are posted
         // through main.run. With null nothing is requested here.
         if (mBmpWidth != mBitmapCurrent.getWidth() || mBmpHeight != mBitmapCurrent.getHeight()) {
            mBmpWidth = mBitmapCurrent.getWidth();
            mBmpHeight = mBitmapCurrent.getHeight();
            main.run(() -> requestLayout());
         } else {
            main.run(() -> invalidate());
         }
      }

   }

   public boolean setImageAsync(DataSourcePool dataSourcePool, Id imgId) {

      // The current id is passed as the old one, so asking again for the image already shown or
      // loading is ignored.
      return setImageAsync(dataSourcePool, mImgIdCurrent, imgId);
   }

   public boolean setImageAsync(DataSourcePool dataSourcePool, DTO dto) {

      // The DTO must carry a DTId; its id is loaded as with the id overload.
      return setImageAsync(dataSourcePool, mImgIdCurrent, dto.get(DTId.class).get());
   }

   public void setLoading() {
      // Clears everything first so the loading branch of onDraw shows only the spinner.
      setImage((Bitmap)null);
      setState(State.LOADING);
      main.run(() -> invalidate());
   }

   protected void setJob(Runnable job) {
      // Before the loader exists the job is kept; if the view is already attached the loader is
      // created now and the job runs at once.
      if (mAsyncBitmap == null) {
         // not attached to the window yet: keep the job until the async bitmap exists
         mPendingJob = job;
         if (mAttachCount > 0) {
            createAsyncBitmapAndRunPendingJob();
         }
      } else {
         job.run();

      }
   }

   public void setImageInfo(@Nullable ImageInfo imageInfo) {
      // Stored without a new layout request; it affects the next onMeasure only while no bitmap is
      // set.
      mImgInfo = imageInfo;
   }


   /**
    * Initiates all stuff for the next draw, which starts the actual loading.
    */
   private synchronized boolean setImageAsync(DataSourcePool dataSourcePool, Id oldImgId, Id imgId) {
      // Skips the request only if the info button is hidden, the state is OK or LOADING and the id
      // equals the old one. In ERROR, or with the button shown, the same id is loaded again.
      if (mInfoBtn.getVisibility() != VISIBLE && (mState == State.OK || mState == State.LOADING) && oldImgId != null && oldImgId.equals(imgId)) {
         return false;
      }
      // The old bitmap is dropped and any running load cancelled; the state is not changed here,
      // the waiting id alone makes onDraw show the spinner.
      mBitmapCurrent = null;
      if (mAsyncBitmap != null) {
         mAsyncBitmap.cancel();
      }
      if (mTaskGetBitmapInfo != null) {
         mTaskGetBitmapInfo.interrupt();
      }
      mLastImgDataSourcePool = dataSourcePool;
      mImgIdNew = imgId;
      invalidate();
      return true;
   }

   public void setImage(int resId) {
      // A resource that fails to decode clears the view and logs its id.
      Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
      if (bitmap != null) {
         setImage(AndroidBitmap.wrap(bitmap));
      } else {
         setImage((Bitmap)null);
         Log.e(this.getClass(), "Failed to decode resource: " + resId);
      }
   }


   public void setImageMaxHeightDIP(int resId, int maxHeight) {
      // Only shrinks. With a maxHeightPix of 200 and a 400x300 resource, scaleFactor is 2/3 and
      // the copy is 266x200; the original is recycled. The max height is also applied to
      // measuring.
      Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
      int maxHeightPix = UIProperties.dipToPix(maxHeight);
      if (bitmap.getHeight() > maxHeightPix) {
         float scaleFactor = maxHeightPix / (float)bitmap.getHeight();
         Bitmap tmp = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scaleFactor), (int)(bitmap.getHeight() * scaleFactor), true);
         bitmap.recycle();
         bitmap = tmp;
      }
      setImage(AndroidBitmap.wrap(bitmap));
      setMaxHeight(maxHeightPix);
   }

   public void setImageMaxHeightPx(int resId, int maxHeightPix) {
      // Same as setImageMaxHeightDIP but the limit is already given in pixels.
      Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);

      if (bitmap.getHeight() > maxHeightPix) {
         float scaleFactor = maxHeightPix / (float)bitmap.getHeight();
         Bitmap tmp = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scaleFactor), (int)(bitmap.getHeight() * scaleFactor), true);
         bitmap.recycle();
         bitmap = tmp;
      }
      setImage(AndroidBitmap.wrap(bitmap));
      setMaxHeight(maxHeightPix);
   }

   /**
    * Mutable width and height pair used by the measure helpers; Integer.MAX_VALUE marks an
    * unbounded side.
    */
   private class Size {
      int w;
      int h;

      Size() {

      }

      Size(int w, int h) {
         this.w = w;
         this.h = h;
      }
   }

   private Size computePreferredViewSize(int widthMeasureSpec, int heightMeasureSpec) {
      // Both specs UNSPECIFIED give unbounded sides. EXACTLY clamps the request into [min,max];
      // UNSPECIFIED uses max(min, max size); AT_MOST caps both bounds by the request. Any
      // non-exact side is then reduced to the smaller side. Width AT_MOST 400 and height EXACTLY
      // 300 with default limits give 300x300.
      int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
      int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
      int widthRequested = MeasureSpec.getSize(widthMeasureSpec);
      int heightRequested = MeasureSpec.getSize(heightMeasureSpec);
      Size measuredSize = new Size();
      if (widthSpecMode == MeasureSpec.UNSPECIFIED && heightSpecMode == MeasureSpec.UNSPECIFIED) {
         measuredSize.w = Integer.MAX_VALUE;
         measuredSize.h = Integer.MAX_VALUE;
      } else {
         if (widthSpecMode == MeasureSpec.EXACTLY) {
            measuredSize.w = Math.max(mMinWidth, Math.min(widthRequested, mMaxWidth));
         } else if (widthSpecMode == MeasureSpec.UNSPECIFIED) {
            measuredSize.w = Math.max(mMinWidth, Math.min(Integer.MAX_VALUE, mMaxWidth));
         } else  {
            measuredSize.w = Math.max(Math.min(widthRequested, mMinWidth), Math.min(widthRequested, mMaxWidth));
         }
         if (heightSpecMode == MeasureSpec.EXACTLY) {
            measuredSize.h = Math.max(mMinHeight, Math.min(heightRequested, mMaxHeight));
         } else if (heightSpecMode == MeasureSpec.UNSPECIFIED) {
            measuredSize.h = Math.max(mMinHeight, Math.min(Integer.MAX_VALUE, mMaxHeight));
         } else  {
            measuredSize.h = Math.max(Math.min(heightRequested, mMinHeight), Math.min(heightRequested, mMaxHeight));
         }

         if (widthSpecMode != MeasureSpec.EXACTLY) {
            measuredSize.w = Math.min(measuredSize.w, measuredSize.h);
         }

         if (heightSpecMode != MeasureSpec.EXACTLY) {
            measuredSize.h = Math.min(measuredSize.w, measuredSize.h);
         }
      }
      return measuredSize;
   }

   /**
    * Returns the live rect that later measures overwrite, not a copy.
    */
   public Rect getBitmapTargetRect() {
      return mDst;
   }

   private void computeDrawRects(int iw, int ih, int vw, int vh) {
      // Works in the content area; all results include the padding offset.
      int destWidth = vw;
      int destHeight = vh;

      destWidth -= getPaddingLeft() + getPaddingRight();
      destHeight -= getPaddingTop() + getPaddingBottom();

      switch (mScaleType) {
         case FIT_OUTSIDE: {
            // Crops the source to the view's aspect ratio. With iw 400, destWidth 100 and a scale
            // of 0.5, srcX = 200 - 50/0.5 = 100, so source x 100..300 fills the width. Bottom
            // gravity takes the lowest destHeight/scale rows instead of the middle ones.
            float scale = UtilMath.fitOutside(iw, ih, destWidth, destHeight);
            int srcX = Math.round(iw / 2 - destWidth / 2 / scale);
            if (mGravity == Gravity.CENTER) {
               int srcY = Math.round(ih / 2 - destHeight / 2 / scale);
               mSrc.set(srcX, srcY, iw - srcX, ih - srcY);
            } else {
               float sY = destHeight / scale;
               int srcY = Math.round(ih - sY);
               mSrc.set(srcX, srcY, iw - srcX, Math.round(srcY + sY));
            }
         }
         break;
         case NONE:
            // NONE draws at 1:1 and centres on each axis. For iw 300 and destWidth 200 the border
            // is 50, giving source 50..250 and destination 0..200; a smaller image gets an inset
            // destination instead.
            if (iw < destWidth) {
               int border = (destWidth - iw) >> 1;
               mSrc.left = 0;
               mSrc.right = iw;
               mDst.left = border;
               mDst.right = destWidth - border;
            } else {
               int border = (iw - destWidth) >> 1;
               mSrc.left = border;
               mSrc.right = iw - border;
               mDst.left = 0;
               mDst.right = destWidth;
            }
            if (ih < destHeight) {
               int border = (destHeight - ih) >> 1;
               mSrc.top = 0;
               mSrc.bottom = ih;
               mDst.top = border;
               mDst.bottom = destHeight - border;
            } else {
               int border = (ih - destHeight) >> 1;
               mSrc.top = border;
               mSrc.bottom = ih - border;
               mDst.top = 0;
               mDst.bottom = destHeight;
            }

            // NONE returns here because mDst is already final, so the centring below would
            // otherwise overwrite it.
            mDst.offset(getPaddingLeft(), getPaddingTop());
            return;

         default:
            // The whole source is scaled by the fit factor, with the minimum sizes passed as lower
            // bounds, and centred below.
            float scale = UtilMath.fitInside(iw, ih, destWidth, destHeight,
            mMinWidth + getPaddingLeft() + getPaddingRight(),
            mMinHeight + getPaddingLeft() + getPaddingRight());
            mSrc.set(0, 0, iw, ih);
            destWidth = Math.round(iw * scale);
            destHeight = Math.round(ih * scale);
            break;
      }

      // Centres the destination inside the padding. A 300-wide view without padding and a 200-wide
      // destination gives x = 150 - 100 = 50.
      int x = getPaddingLeft() + (vw - getPaddingLeft() - getPaddingRight()) / 2 - destWidth / 2;
      int y = getPaddingTop() + (vh - getPaddingTop() - getPaddingBottom()) / 2 - destHeight / 2;

      mDst.set(x, y, x + destWidth, y + destHeight);

   }

   private Size computePreferredBitmapSize() {
      int w, h;
      // The preferred view size is used only when no ImageInfo is set. For FIT_OUTSIDE an
      // unbounded side copies the other, so the crop requested is square.
      if (mPrefferedViewSize != null && mImgInfo == null) {
         w = mPrefferedViewSize.w - getPaddingLeft() - getPaddingRight();
         h = mPrefferedViewSize.h - getPaddingTop() - getPaddingBottom();
         if (mScaleType == ScaleType.FIT_OUTSIDE) {
            if (mPrefferedViewSize.w == Integer.MAX_VALUE) {
               w = h;
            } else if (mPrefferedViewSize.h == Integer.MAX_VALUE) {
               h = w;
            }
         }
      } else {
         // no usable preferred size: fall back to the measured view size
         w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
         h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
      }
      return new Size(w, h);
   }

   private Size computeViewSize(int iw, int ih, int widthMeasureSpec, int heightMeasureSpec) {
      int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
      int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
      int widthRequested = MeasureSpec.getSize(widthMeasureSpec);
      int heightRequested = MeasureSpec.getSize(heightMeasureSpec);
      Size measuredSize = new Size();
      // Size bounds adjusted by the padding; each non-exact destination side is clamped into them.
      int mio = mMinWidth + getPaddingLeft() + getPaddingRight();
      int mio2 = mMinHeight + getPaddingLeft() + getPaddingRight();
      int mao = mMaxWidth - getPaddingLeft() - getPaddingRight();
      int mao2 = mMaxHeight - getPaddingLeft() - getPaddingRight();
      final int destWidth = widthSpecMode == MeasureSpec.EXACTLY ?
      widthRequested - getPaddingLeft() - getPaddingRight() :
      widthSpecMode == MeasureSpec.UNSPECIFIED ? Math.max(mio, Math.min(Integer.MAX_VALUE, mao)) : Math
      .max(mio, Math.min(widthRequested - getPaddingLeft() - getPaddingRight(), mao));
      final int destHeight = heightSpecMode == MeasureSpec.EXACTLY ?
      heightRequested - getPaddingTop() - getPaddingBottom() :
      heightSpecMode == MeasureSpec.UNSPECIFIED ? Math.max(mio2, Math.min(Integer.MAX_VALUE, mao2)) : Math
      .max(mio2, Math.min(heightRequested - getPaddingTop() - getPaddingBottom(), mao2));
      float scale = 1;
      // With both specs UNSPECIFIED the scale stays 1 and the view takes the image's natural size
      // plus padding.
      if (!(widthSpecMode == MeasureSpec.UNSPECIFIED && heightSpecMode == MeasureSpec.UNSPECIFIED)) {
         scale = UtilMath.fitInside(iw, ih, destWidth, destHeight, mio, mio2);
      }

      // Exact sides keep the requested size; the others follow the scaled image. With a 800x600
      // image, width EXACTLY 400 and a fit scale of 0.5, the height becomes 300 plus padding.
      if (widthSpecMode == MeasureSpec.EXACTLY) {
         measuredSize.w = widthRequested;
      } else {
         measuredSize.w = (int)(iw * scale) + getPaddingLeft() + getPaddingRight();
      }

      if (heightSpecMode == MeasureSpec.EXACTLY) {
         measuredSize.h = heightRequested;
      } else {
         measuredSize.h = (int)(ih * scale) + getPaddingTop() + getPaddingBottom();
      }
      return measuredSize;
   }

   @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Both specs being 0 means UNSPECIFIED with size 0; the view then measures to nothing and
      // skips all rect work.
      if (widthMeasureSpec == 0 && heightMeasureSpec == 0) {
         setMeasuredDimension(0, 0);
         return;
      }
      mPrefferedViewSize = computePreferredViewSize(widthMeasureSpec, heightMeasureSpec);
      int measuredWidth;
      int measuredHeight;
      if (mBitmapCurrent == null) {
         // Before the bitmap arrives, a known ImageInfo sizes the view like the image will;
         // otherwise the preferred size is used with an unbounded side taking the other side's
         // value.
         if (mImgInfo != null) {
            Dimension dim = mImgInfo.getRotatedSize();
            Size size = computeViewSize(dim.getWidth(), dim.getHeight(), widthMeasureSpec, heightMeasureSpec);
            measuredWidth = size.w;
            measuredHeight = size.h;
         } else {
            measuredWidth = mPrefferedViewSize.w;
            measuredHeight = mPrefferedViewSize.h;
            if (measuredWidth == Integer.MAX_VALUE) {
               measuredWidth = measuredHeight;
            } else if (measuredHeight == Integer.MAX_VALUE) {
               measuredHeight = measuredWidth;
            }
         }
      } else {
         Size size = computeViewSize(mBmpWidth, mBmpHeight, widthMeasureSpec, heightMeasureSpec);
         measuredWidth = size.w;
         measuredHeight = size.h;
      }

      // without a bitmap, assume one that fills the view
      if (mBitmapCurrent == null) {
         mBmpWidth = measuredWidth - getPaddingLeft() - getPaddingRight();
         mBmpHeight = measuredHeight - getPaddingLeft() - getPaddingRight();
      }

      // Draw rects are recomputed on every measure, so mSrc and mDst always match the latest size.
      computeDrawRects(mBmpWidth, mBmpHeight, measuredWidth, measuredHeight);
      setMeasuredDimension(measuredWidth, measuredHeight);
      final Bitmap bmp = mBitmapLoading;
      if (bmp != null) {
         final int iw = bmp.getWidth();
         final int ih = bmp.getHeight();
         // The spinner is half of its fit-inside scale but never taller than 48 dip, centred
         // inside the padding.
         final float scale = 0.5f * UtilMath.fitInside(iw,
         ih,
         measuredWidth - getPaddingLeft() - getPaddingRight(),
         measuredHeight - getPaddingTop() - getPaddingBottom());
         final float maxscale = UIProperties.dipToPix(48f) / (float)ih;
         final float scaleReal = Math.min(scale, maxscale);

         mSrcLoading.set(0, 0, iw, ih);
         int dstW = (int)(iw * scaleReal);
         int dstH = (int)(ih * scaleReal);

         final int x = getPaddingLeft() + (measuredWidth - getPaddingLeft() - getPaddingRight()) / 2 - dstW / 2;
         final int y = getPaddingTop() + (measuredHeight - getPaddingTop() - getPaddingBottom()) / 2 - dstH / 2;

         mDstLoading.set(x, y, x + dstW, y + dstH);
      }

      // The info button always measures to 54 dip square, whether or not it is visible.
      int infoBtnSpecWidth = MeasureSpec.makeMeasureSpec(UIProperties.dipToPix(54f), MeasureSpec.EXACTLY);
      int infoBtnSpecheight = MeasureSpec.makeMeasureSpec(UIProperties.dipToPix(54f), MeasureSpec.EXACTLY);
      mInfoBtn.measure(infoBtnSpecWidth, infoBtnSpecheight);
      synchronized (mDecorationFrame) {
         if (mDecorationFrame.getVisibility() != GONE) {
            // The decoration frame gets exactly the view's measured size minus the padding,
            // matching its placement in onLayout and drawSelection.
            int selDecSpecWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getDecorationFramePadding().left - getDecorationFramePadding().right, MeasureSpec.EXACTLY);
            int selDecSpecHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getDecorationFramePadding().top - getDecorationFramePadding().bottom, MeasureSpec.EXACTLY);
            mDecorationFrame.measure(selDecSpecWidth, selDecSpecHeight);
         }
      }
   }

   @Override public void drawDnD(Canvas canvas) {
      // Draws the drag shadow from the background and the bitmap with the same rects as onDraw; a
      // recycled bitmap is skipped.
      Drawable bg = getBackground();
      if (bg != null) {
         bg.draw(canvas);
      }
      if (mBitmapCurrent != null && !mBitmapCurrent.isRecycled()) {
         canvas.drawBitmap(mBitmapCurrent, mSrc, mDst, mPaint);
      }
   }

   @Override public int getDnDWidth() {
      // The background bounds win over the bitmap's own size; with neither present the size is 0.
      Drawable bg = getBackground();
      if (bg != null) {
         return bg.getBounds().width();
      }
      if (mBitmapCurrent != null) {
         return mBitmapCurrent.getWidth();
      }
      return 0;
   }

   @Override public int getDnDHeight() {
      Drawable bg = getBackground();
      if (bg != null) {
         return bg.getBounds().height();
      }
      if (mBitmapCurrent != null) {
         return mBitmapCurrent.getHeight();
      }
      return 0;
   }

   @Override public boolean isDragable() {
      // Only a real bitmap outside ERROR can be dragged.
      return mBitmapCurrent != null && mState != State.ERROR;
   }

   @Override protected void onDetachedFromWindow() {
      // Detaching destroys the loader and clears ids and bitmap, so an image set through
      // setImageAsync must be set again after a reattach.
      mAttachCount--;
      destroy();
      super.onDetachedFromWindow();
   }

   @Override protected void onAttachedToWindow() {
      mAttachCount++;
      super.onAttachedToWindow();
      // A new loader is created on each attach, and any job queued while detached runs now.
      createAsyncBitmapAndRunPendingJob();

   }

   @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
      // The info button is centred in the view; the decoration frame is placed inside the padding,
      // with r-l and b-t giving the view's own size.
      int infoBtnTop = getMeasuredHeight() / 2 - mInfoBtn.getMeasuredHeight() / 2;
      int infoBtnLeft = getMeasuredWidth() / 2 - mInfoBtn.getMeasuredWidth() / 2;
      if (mInfoBtn.getVisibility() == VISIBLE) {
         mInfoBtn.layout(infoBtnLeft, infoBtnTop, infoBtnLeft + mInfoBtn.getMeasuredWidth(), infoBtnTop + mInfoBtn.getMeasuredHeight());
      }
      synchronized (mDecorationFrame) {
         if (mDecorationFrame.getVisibility() != GONE) {
            mDecorationFrame.layout(getDecorationFramePadding().left, getDecorationFramePadding().top, r - l - getDecorationFramePadding().right, b - t - getDecorationFramePadding().bottom);
         }
      }
   }

   public void setInfoButtonEnabled(boolean enabled) {
      mInfoBtnEnabled = enabled;
   }

   /**
    * Every callback first checks that its own loader is still mAsyncBitmap, so events from a
    * destroyed or replaced loader change nothing.
    */
   private class MyAsyncBitmapCallbacks implements AsyncBitmap.BitmapResultLifecycleCallback {

      AsyncBitmap instance = null;

      void setInstance(AsyncBitmap instance) {
         this.instance = instance;
      }

      @Override public void onLoading(float progressZeroToOne) {

      }

      @Override public void onLoadStart() {
         if (instance != mAsyncBitmap) {
            return;
         }
         // Dropping the bitmap at load start stops the previous image from being drawn while the
         // new one loads.
         mBitmapCurrent = null;
         invalidate();
      }

      @Override public void onDestroy() {
         if (instance != mAsyncBitmap) {
            return;
         }
         if (mAsyncBitmap != null) {
            mBitmapCurrent = null;
         }
      }

      private void doOnLoadCompleteAction(final BitmapLookAndFeel.AdvancedBitmapResult res, final Optional<?> imgId) {
         if (instance != mAsyncBitmap) {
            return;
         }


         try {

            mBitmapCurrent = null;
            // A result is applied only while an id is current and its tag is absent or equals that
            // id; results for an earlier id are ignored.
            if (mImgIdCurrent != null && (!imgId.isPresent() || imgId.get().equals(mImgIdCurrent))) {

               BitmapLookAndFeel.BitmapResultState state = res.getState();
               // In a failed, sloppy or cancelled result, a cause of Interrupted or Ignored
               // returns the view to LOADING instead of showing an error; errors before it in the
               // list have already been printed.
               if (state == BitmapLookAndFeel.BitmapResultState.Failed || state == BitmapLookAndFeel.BitmapResultState.SloppyDecErr || state == BitmapLookAndFeel.BitmapResultState.Cancelled) {
                  for (DecErr decErr : res.getDecoderError()) {
                     if (decErr.getCauseErr().isPresent()) {
                        Err<?> err = decErr.getCauseErr().get();
                        if (err.getType() == AsyncErr.AsyncErrType.Interrupted || err.getType() == AsyncErr.AsyncErrType.Ignored) {
                           setState(State.LOADING);
                           return;
                        }
                     }
                     decErr.print();
                  }
                  String errMsg = null;
                  // A failure without any decoder error is reported as an I/O error naming the
                  // current id.
                  if (res.getDecoderError().size() < 1) {
                     errMsg = "Internal error: Err is missing. Can't load photo";
                     if (mImgIdCurrent != null) {
                        errMsg = errMsg + ": " + mImgIdCurrent;
                     }
                     setViewStateToError(DSErr.channelIoErrOther(errMsg));
                  } else {
                     setViewStateToError(res, mImgIdCurrent);
                  }
               } else {
                  IBitmap bitmap = res.getBitmap().get();
                  // A bitmap destroyed before it could be used leaves the view in LOADING rather
                  // than showing an empty image.
                  if (bitmap.isDestroyed()) {
                     setState(State.LOADING);
                     return;
                  }
                  try {
                     // The source bitmap is locked only while it is converted to a platform
                     // bitmap, and unlocked even if that fails.
                     bitmap.lockBitmap();
                     mBitmapCurrent = AndroidBitmap.createAndroidBitmap(bitmap).getPlatformBitmap();
                     mImgInfo = null;
                  } finally {
                     bitmap.unlockBitmap();
                  }
                  // The earlier state is kept for the fade colour before switching to OK.
                  mLastState = mState;
                  setState(State.OK);
                  mInfoBtn.setVisibility(GONE);
                  if (mBitmapCurrent != null) {
                     mSrc.set(0, 0, mBitmapCurrent.getWidth(), mBitmapCurrent.getHeight());
                  }
                  if (mBitmapCurrent != null && (mBitmapCurrent.getWidth() != mBmpWidth || mBitmapCurrent.getHeight() != mBmpHeight)) {
                     // only relayout if the bitmap grew or shrank by more than two pixels
                     int diffW = mBmpWidth - mBitmapCurrent.getWidth();
                     int diffH = mBmpHeight - mBitmapCurrent.getHeight();
                     // Layout is redone only if the bitmap is larger or more than 2 pixels
                     // smaller. From 256x256, a 255x255 result only recomputes the rects; a
                     // 300-wide one requests layout.
                     if (diffW < 0 || diffW > 2 || diffH < 0 || diffH > 2) {
                        requestLayout();
                     }
                     mBmpWidth = mBitmapCurrent.getWidth();
                     mBmpHeight = mBitmapCurrent.getHeight();
                     computeDrawRects(mBmpWidth, mBmpHeight, getMeasuredWidth(), getMeasuredHeight());
                     onSetImage(ViewImage2.this, mBitmapCurrent);
                  } else {
                     onSetImage(ViewImage2.this, mBitmapCurrent);
                     invalidate();
                  }
                  // Every successful load fades in, and subclasses are told through
                  // onImageLoadingComplete afterwards.
                  startAnimSetBitmap();
                  onImageLoadingComplete(mImgIdCurrent);
               }
            }
         } catch (Throwable e) {
            // Any exception while applying the result puts the view into ERROR with the wrapped
            // throwable.
            setViewStateToError(DSErr.auto(e));
            LoggerFactory.getLogger(getClass()).warn("failed to process {}", e);
         }
      }

      @Override public void onLoadComplete(final BitmapLookAndFeel.AdvancedBitmapResult res, final Optional<?> imgId) {
         doOnLoadCompleteAction(res, imgId);
      }
   }

   /**
    * Hook called after a loaded bitmap has been applied.
    */
   protected void onImageLoadingComplete(Id id) {

   }


   /**
    * Hook called with the failed result each time the view enters ERROR.
    */
   protected void onLoadError(BitmapLookAndFeel.AdvancedBitmapResult res, Id imgId) {

   }


   private void setViewStateToError(@NonNull DSErr err) {
      List<DSErr> errList = new ArrayList<>();
      errList.add(err);
      setViewStateToError(errList);
   }

   @Override public void setViewStateToError(@NonNull List<? extends DSErr> errList) {
      // Wraps the errors in a failed result and reports it against the current id.
      BitmapLookAndFeel.AdvancedBitmapResult res = BitmapLookAndFeel.AdvancedBitmapResult.failedDS((List) errList);
      setViewStateToError(res, mImgIdCurrent);
   }

   private void setViewStateToError(@NotNull BitmapLookAndFeel.AdvancedBitmapResult res, final Id imgId) {
      // The state changes first so onLoadError and the reload logic below see ERROR.
      setState(State.ERROR);
      onLoadError(res, imgId);
      // With the info button disabled the button is hidden, any lookup cancelled, and the method
      // returns without a redraw.
      if (!mInfoBtnEnabled) {
         mInfoBtn.setClickable(false);
         mInfoBtn.setVisibility(GONE);
         if (mTaskGetBitmapInfo != null) {
            mTaskGetBitmapInfo.interrupt();
         }
         return;
      }

      if (imgId != null && mBitmapInfoProviders.size() > 0) {
         // A new lookup replaces and interrupts any earlier one; its result is handled on the main
         // thread.
         final Task.SettableTask<Optional<IBitmapInfoProvider.IBitmapInfo>> task = Task.SettableTask.create();
         if (mTaskGetBitmapInfo != null) {
            mTaskGetBitmapInfo.interrupt();
         }
         mTaskGetBitmapInfo = task;
         getBitmapInfo(task, mBitmapInfoProviders.iterator(), res, imgId);

         task.whenDone(Exec.inMain(), result -> {
            if (result.isOk()) {
               if (result.get().isPresent()) {
                  final IBitmapInfoProvider.IBitmapInfo info = result.get().get();
                  if (info != null) {
                     mInfoBtn.setClickable(true);
                     mInfoBtn.setVisibility(VISIBLE);
                     mInfoBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                     mInfoBtn.setImageResource(info.getIcoResId());
                     mInfoBtn.setOnClickListener(view -> {
                        // Clicking the info button shows LOADING while the provider runs. Setting
                        // ERROR before reloading keeps setImageAsync from skipping a request for
                        // the same id, and the reload uses the returned DTO or else the current
                        // id.
                        setState(State.LOADING);
                        final Task<Optional<DTO>> tid = info.onClickInfo();
                        tid.whenDone(Exec.inMain(), result1 -> {
                           setState(State.ERROR);


                           if (mLastImgDataSourcePool != null) {
                              if (result1.isOk() && result1.get().isPresent()) {
                                 mInfoBtn.setVisibility(GONE);
                                 setImageAsync(mLastImgDataSourcePool, result1.get().get());
                              } else {
                                 mInfoBtn.setVisibility(VISIBLE);
                                 setImageAsync(mLastImgDataSourcePool, mImgIdCurrent);
                              }
                           } else {
                              mInfoBtn.setVisibility(VISIBLE);
                           }
                           return Result.none();
                        });

                     });
                  }
               } else {
                  // A lookup without any info hides the button, while a failed lookup falls back
                  // to the default error button.
                  mInfoBtn.setClickable(false);
                  mInfoBtn.setVisibility(GONE);
               }
            } else {
               setViewStateToErrorDefaultDlg(result.getErr(), () -> tryReloadingCurrentImg());
            }
            return Result.none();
         });
      } else {
         // no image id or no info providers: offer the default error action
         if (mState == State.ERROR && res.getDecoderError().size() > 0) {
            Err<?> err = res.getDecoderError().get(0);
            setViewStateToErrorDefaultDlg(err, () -> tryReloadingCurrentImg());
            return;
         }
      }

      // invalidate is called only on the main thread; elsewhere the redraw is posted.
      if (UIProperties.isMainThread()) {
         invalidate();
      } else {
         postInvalidate();
      }
   }

   private void tryReloadingCurrentImg() {
      // The current id is cleared so the equal-id check in setImageAsync sees no old id and always
      // starts the reload.
      Id backup = mImgIdCurrent;
      mImgIdCurrent = null;
      setImageAsync(mLastImgDataSourcePool, backup);
   }

   /**
    * Action performed when the user clicks the error indicator of a view. It does not need to show a dialog and may
    * perform any action like starting an intent. If a retry attempt is adequate, use the {@link Runnable} to reload
    * the current image.
    */
   public interface ErrorHandlerAction {
      void onClickedError(Context ctx, Err<?> err, ISourceNameProvider sourceNameProvider, Runnable tryReloadCurrentImage);
   }

   private static void defaultErrorHandlerAction(Context ctx, Err<?> err, ISourceNameProvider sourceNameProvider, Runnable tryReloadCurrentImage) {
      // Shows the library error dialog with the retry runnable and the source name provider.
      Dlg.fixShowError(ctx, err, tryReloadCurrentImage, null, Optional.some(sourceNameProvider));
   }

   public static ErrorHandlerAction getDefaultErrorHandlingAction() {
      return mDefaultErrorHandlerAction;
   }

   /**
    * Sets the action performed when the error indicator is clicked. Passing null restores the default error dialog.
    */
   public static void setDefaultErrorHandlerAction(ErrorHandlerAction decorator) {
      // Null restores a handler that calls defaultErrorHandlerAction; any other value replaces it
      // for every view.
      if (decorator == null) {
         mDefaultErrorHandlerAction = (context, err, sourceNameProvider, tryReloadCurrentImage) -> defaultErrorHandlerAction(context, err, sourceNameProvider, tryReloadCurrentImage);
      } else {
         mDefaultErrorHandlerAction = decorator;
      }
   }

   private void setViewStateToErrorDefaultDlg(@NotNull final Err<?> err, final Runnable tryReloadCurrentImage) {
      // The handler is looked up when the button is clicked, so a handler set later still applies
      // to views already in error.
      mInfoBtn.setClickable(true);
      mInfoBtn.setVisibility(VISIBLE);
      mInfoBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
      mInfoBtn.setImageResource(R.drawable.ic_broken_image_white_36dp);
      mInfoBtn.setOnClickListener(view -> mDefaultErrorHandlerAction.onClickedError(getContext(), err, mSourceNameProvider.asNullable(), tryReloadCurrentImage));
   }


   @Override public boolean isViewInStateError() {
      return mState == State.ERROR;
   }

   /**
    * Reverts the view to a loading state. If no image is being loaded already, the view will show an empty loading image.
    */
   public void setViewStateToLoading() {
      // The bitmap is not cleared, but onDraw's loading branch hides it behind the spinner until a
      // load result or setImage changes the state.
      setState(State.LOADING);
      if (UIProperties.isMainThread()) {
         invalidate();
      } else {
         postInvalidate();
      }
   }


   public void setMaxSize(int maxWidthPx, int maxHeightPx) {
      // These limits take effect at the next measure; no layout is requested here.
      mMaxWidth = maxWidthPx;
      mMaxHeight = maxHeightPx;
   }

   public void setMaxHeight(int maxHeightPx) {
      mMaxHeight = maxHeightPx;
   }

   public void setMaxWidth(int maxWidthPx) {
      mMaxWidth = maxWidthPx;
   }

   @Override public void setMinimumWidth(int minWidthPx) {
      // The minimum is kept locally as well, since the measure helpers read mMinWidth and
      // mMinHeight.
      super.setMinimumWidth(minWidthPx);
      mMinWidth = minWidthPx;
   }

   @Override public void setMinimumHeight(int minHeightPx) {
      super.setMinimumHeight(minHeightPx);
      mMinHeight = minHeightPx;
   }

   @Override public void setDraggingVisible(boolean dragging) {
      // Redraws only when the flag actually changes.
      if (dragging == mShowDragging) {
         return;
      }
      mShowDragging = dragging;
      invalidate();
   }

   public void setSelectionAnimationEnabled(boolean enabled) {
      mSelectionAnimationEnabled = enabled;
   }

   public enum State {
      /**
       * EMPTY is only the initial state; setImage sets OK even for a null bitmap.
       */
      EMPTY, LOADING, OK, ERROR
   }

   public enum Gravity {
      CENTER, BOTTOM
   }


   private enum ScaleType {
      /**
       * Private; callers choose a type through the setScaleType methods, which neither reload nor
       * relayout.
       */
      NONE, FIT_INSIDE, FIT_INSIDE_AND_FILL, FIT_OUTSIDE
   }

   /**
    * Override this hook to perform custom draws before the image itself and the selection are drawn.
    * @param canvas
    *           platform specific type, e.g. the android Canvas.
    */
   protected void drawAdditionalBackgrounds(Canvas canvas) {
      // nothing
   }

   private class AnimSelect extends AnimationAlpha {
      AnimSelect() {
         // Animates the alpha value from 1 to the selection scale; onDraw reads that value as the
         // scale factor.
         super(1, ViewImage2.this.getSelectionScale());
         mSelectionScale = getToAlpha();
         UIProperties.SetDefaultSettingsAnimation(this);
      }

   }

   private class AnimDeselect extends AnimationAlpha {
      private AnimDeselect(float from, float to) {
         super(from, to);
         mSelectionScale = to;
         UIProperties.SetDefaultSettingsAnimation(this);
      }

   }

   @Override protected void finalize() throws Throwable {
      // A view collected while still counted as attached is logged with its creation stack when
      // tracking recorded one, and destroyed; its allocation entry is removed either way.
      try {
         if (mAttachCount > 0) {
            Exception ex = null;
            StackTraceElement[] e = mAllocations.get(System.identityHashCode(this));
            if (e != null) {
               ex = new Exception("Created at");
               ex.setStackTrace(e);
            }
            Log.e(this.getClass(), "HUUUIIII! Went to GC while still in the window!", ex);
            destroy();
         }
         if (mTrackAllocations) {
            synchronized (mAllocations) {
               mAllocations.remove(System.identityHashCode(this));
            }
         }
      } finally {
         super.finalize();
      }

   }

   @Override public void destroy() {
      // Releases loader, ids, pending job, lookup and bitmap, but leaves the state unchanged.
      mLastImgDataSourcePool = null;
      mImgIdCurrent = null;
      mImgIdNew = null;
      deleteAsyncBitmap();
      mPendingJob = null;
      if (mTaskGetBitmapInfo != null) {
         mTaskGetBitmapInfo.interrupt();
      }
      mBitmapCurrent = null;
   }

   public boolean isEmpty() {
      // Empty means no id, no bitmap and no loader, so an attached view with a loader is never
      // empty.
      return mImgIdCurrent == null && mBitmapCurrent == null && mAsyncBitmap == null;
   }


   public static void setTrackAllocations(boolean trackAllocations) {
      mTrackAllocations = trackAllocations;
   }

   @Override public void onStartTemporaryDetach() {
      super.onStartTemporaryDetach();
      if (getParent() == null) {
         return;
      }
      // The loader is paused only when the parent is not in the middle of a layout request.
      if (!getParent().isLayoutRequested()) {
         if (mAsyncBitmap != null) {
            mAsyncBitmap.onPause();
         }
      }
   }

   @Override public void onFinishTemporaryDetach() {
      super.onFinishTemporaryDetach();
      // A view that still holds a bitmap returns to OK; otherwise the paused loader resumes.
      if (mBitmapCurrent != null) {
         setState(State.OK);
      } else {
         if (mAsyncBitmap != null) {
            mAsyncBitmap.onResume();
         }
      }
   }

   public void setHighPriority() {
      // Resumes the loader if one exists; without it nothing happens.
      if (mAsyncBitmap != null) {
         mAsyncBitmap.onResume();
      }
   }
   //------------------------------------------------------------------------------------------------------------------

   /**
    * Sets the vertical alignment (center or bottom) used when the bitmap is cropped, i.e. in
    * {@link ScaleType#FIT_OUTSIDE} mode.
    *
    * @param gravity
    *           The alignment to use when cropping
    */
   public void setGravity(Gravity gravity) {
      // Read when the next load is queued and by computeDrawRects at the next measure.
      mGravity = gravity;
   }

   /**
    * Set ScaleType to {@link ScaleType#FIT_INSIDE}
    */
   public void setScaleTypeFitInside() {
      mScaleType = ScaleType.FIT_INSIDE;
   }

   /**
    * Set ScaleType to {@link ScaleType#FIT_INSIDE_AND_FILL} and define fill color
    *
    * @param colorFitInside
    *           the fill color used in {@link ScaleType#FIT_INSIDE_AND_FILL} mode
    */
   public void setScaleTypeFitInsideAndFill(int colorFitInside) {
      mScaleType = ScaleType.FIT_INSIDE_AND_FILL;
      mColorFitInside = colorFitInside;
   }

   /**
    * Set ScaleType to {@link ScaleType#FIT_OUTSIDE}
    */
   public void setScaleTypeFitOutside() {
      mScaleType = ScaleType.FIT_OUTSIDE;
   }

   /**
    * Set ScaleType to {@link ScaleType#NONE}
    */
   public void setScaleTypeNone() {
      mScaleType = ScaleType.NONE;
   }

   /**
    * Sets whether the background is drawn beneath the image. Default value is true.
    */
   public void setBackgrondVisibleWithImage(boolean bgVisibleWithImage) {
      mIsBgVisibleWithImage = bgVisibleWithImage;
   }


   public void setSelectionCheckboxStyle(boolean useStyle) {
      // Applies only if a SelectionDecoration is installed.
      SelectionDecoration dec = getDecoration(SelectionDecoration.class);
      if (dec != null) {
         dec.setCheckboxStyle(useStyle);
      }

   }

   public <T extends View> void addDecoration(T view) {
      // Each decoration is tagged with its class for lookup and fills the whole frame.
      final int key = R.id.view_image2_decoration_tag;
      view.setTag(key, view.getClass());
      synchronized (mDecorationFrame) {
         mDecorationFrame.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      }
   }

   public <T extends View> T getDecoration(@NonNull Class<T> cls) {
      // Returns the first decoration whose class is the given one or a subclass of it, or null
      // when none matches.
      synchronized (mDecorationFrame) {
         for (int i = 0; i < mDecorationFrame.getChildCount(); i++) {
            final int key = R.id.view_image2_decoration_tag;
            View v = mDecorationFrame.getChildAt(i);
            Class<?> vCls = (Class<?>)v.getTag(key);
            if (cls.isAssignableFrom(vCls)) {
               return (T)v;
            }
         }
         return null;
      }
   }

   public <T extends View> void removeDecoration(View decorationView) {
      synchronized (mDecorationFrame) {
         mDecorationFrame.removeView(decorationView);
      }
   }

   public <T extends View> void removeDecoration(Class<T> decorationClass) {
      // Unlike getDecoration this needs the exact class and removes only the first match.
      synchronized (mDecorationFrame) {
         for (int i = 0; i < mDecorationFrame.getChildCount(); i++) {
            final int key = R.id.view_image2_decoration_tag;
            View v = mDecorationFrame.getChildAt(i);
            Class<?> vCls = (Class<?>)v.getTag(key);
            if (vCls == decorationClass) {
               mDecorationFrame.removeViewAt(i);
               return;
            }
         }
      }
   }

   public void setDecorationsVisibility(int visibility) {
      synchronized (mDecorationFrame) {
         // GONE also removes the frame from measure and layout, and drawSelection draws it only
         // when VISIBLE.
         mDecorationFrame.setVisibility(visibility);
      }
   }

   protected void onSetImage(ViewImage2 viewImage2, Bitmap mBitmapCurrent) {

   }

   /**
    * A frame showing a checkbox icon in its top-right corner that reflects the selection state.
    */
   public static class SelectionDecoration extends FrameLayout {

      /**
       * Read only by setDrawables when given null, so changing them affects decorations whose
       * drawables are set afterwards.
       */
      public static int sDefaultDrawableSelected = R.drawable.ic_check_on;
      public static int sDefaultDrawableNotSelected = R.drawable.ic_check_off;
      protected Drawable mDrawableNotSelected;
      protected Drawable mDrawableSelected;
      protected boolean mCheckboxStyle = false;
      protected boolean mSelected = false;
      Rect mImageRect = new Rect();
      protected ImageView mImage;


      public SelectionDecoration(@NonNull Context context) {
         super(context);
         mImage = new AppCompatImageView(context) {
            @Override protected void onDraw(Canvas canvas) {
               super.onDraw(canvas);
            }
         };
         // 5 dip of padding keeps the icon off the corner edges; setDrawables with nulls loads the
         // default icons before the first setSelected.
         int paddingPx = UIProperties.dipToPix(5f);
         setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
         addView(mImage);
         // resize image
         setImageSize(UIProperties.dipToPix(24f, 22f, 20f));

         setDrawables(null, null);
         setSelected(mSelected);
      }

      public void setImageSize(int px) {
         // Re-adds the icon with square layout params of the given size anchored to the top right.
         removeView(mImage);
         FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px, px);
         lp.gravity = android.view.Gravity.TOP | android.view.Gravity.RIGHT;
         addView(mImage, lp);
      }

      @Override public void setSelected(boolean selected) {
         super.setSelected(selected);
         mSelected = selected;
         // Selected always shows the selected icon. Unselected shows the unselected icon only in
         // checkbox style and otherwise hides it as INVISIBLE, which keeps its layout so
         // getImageRect stays valid.
         if (mSelected) {
            mImage.setVisibility(VISIBLE);
            if (mCheckboxStyle) {
               mImage.setImageDrawable(mDrawableSelected);
            } else {
               mImage.setImageDrawable(mDrawableSelected);
            }
         } else {
            if (mCheckboxStyle) {
               mImage.setVisibility(VISIBLE);
               mImage.setImageDrawable(mDrawableNotSelected);
            } else {
               mImage.setVisibility(INVISIBLE);
            }
         }
         invalidate();
      }

      /**
       * @param selectedIconDrawable -- defines checkbox icon when item is {@link #setSelected(boolean) selected}
       *                             (<code>null</code> to use an app default)
       * @param notSelectedDrawable  -- defines checkbox icon when item is not {@link #setSelected(boolean) selected}
       *                             (<code>null</code> to use an app default)
       */
      public void setDrawables(Drawable selectedIconDrawable, Drawable notSelectedDrawable) {
         mDrawableNotSelected = notSelectedDrawable;
         mDrawableSelected = selectedIconDrawable;
         // A null argument is replaced by the default resource drawable for that state.
         if (mDrawableSelected == null) {
            mDrawableSelected = getContext().getResources().getDrawable(sDefaultDrawableSelected);
         }
         if (mDrawableNotSelected == null) {
            mDrawableNotSelected = getContext().getResources().getDrawable(sDefaultDrawableNotSelected);
         }
      }

      /**
       * enable or disable checkbox style
       *
       * @see #setDrawables(Drawable, Drawable)
       */
      public void setCheckboxStyle(boolean activateCheckboxStyle) {
         mCheckboxStyle = activateCheckboxStyle;
         // Reapplies the current selection so the icon reflects the new style at once.
         setSelected(mSelected);
      }

      public Rect getImageRect() {
         // Returns a reused rect in this decoration's own coordinates, refreshed from the icon's
         // current layout on each call.
         mImageRect.set(mImage.getLeft(), mImage.getTop(), mImage.getRight(), mImage.getBottom());
         return mImageRect;
      }
   }
}
