/*
 * Builds and refills the list views for DTOs of a merged data source pool: plain files, folders,
 * loading placeholders, images and videos. Each getView method takes the same path: with no view
 * to reuse, it asks the optional view creator, falls back to a default view, configures it once
 * and tells every registered listener. A reused view is only cast back to its type. Unless
 * isPrepare is set, the DTO's content is then loaded into the view. prepareImageObject and
 * prepareVideoObject compute the size info that is later handed to getViewImage and getViewVideo
 * as the prepared argument.
 */
package de.brilaro.android.datasourceviewgetter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.VideoInfo;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;
import com.brilaro.wdg.ds.DTImageInfo;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.ISourceNameProvider;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.filepicker.R;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewImagesText;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;

import std.Optional;
import std.Result;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * Default implementation which creates and fills the views for the DTOs of a data source pool.
 */
public class ImplDataSourceViewGetter<ViewImage extends ViewImage2>
        implements IDataSourceViewGetter<View, View, View, ViewImage, ViewVideo, ImageInfo,
        ImageInfo>
{
   private final static boolean DEBUG = false;
   /**
    * Shared by every instance; loaded by the first constructor call and kept for the life of the
    * class.
    */
   private static Bitmap mBitmapIconRegular;
   /**
    * Shared by every instance and handed as is to each new video view, unlike the regular icon,
    * which is copied per view.
    */
   private static Bitmap mBitmapIconVideo;
   /**
    * When null, or when it returns null for a type, the default view for that type is built.
    */
   private       ViewCreator<View, View, View, ViewImage, ViewVideo>        mViewCreator;
   private final DataSourcePool                                             mDataSourcePool;
   private       int                                                        mPaddingIconViewsTop    = UIProperties.dipToPix(10);
   private       DTMimeType.MimeType.Filter                                 mMimeTypeFilter;
   /**
    * Listeners are told in registration order; a listener added twice is notified twice.
    */
   private       List<OnViewCreatedListener<View, View, View, ViewImage, ViewVideo>> mListeners              = new ArrayList<>();
   private       List<IBitmapInfoProvider>                                  mCustomInfoProviders    = new ArrayList<>();
   /**
    * Read only when a default image view is created, so a change affects new views and not ones
    * already built.
    */
   private       boolean                                                    mUseQuads               = false;
   private       int                                                        mDebugCountNewFolderViews;
   private       int                                                        mDebugCountNewLoadingViews;
   private       int                                                        mDebugCountNewRegularViews;
   private       ISourceNameProvider                                        mSourceNameProvider;

   public ImplDataSourceViewGetter(Context context, DataSourcePool dataSourcePool)
   {
      // The given pool is merged and given the VFS cache; all later loads go through this merged
      // pool, not the one passed in.
      mDataSourcePool = DataSourcePool.merge(dataSourcePool);
      mDataSourcePool.setCache(VFS.getCache());
      mSourceNameProvider = new DefaultSourceNameProvider();

      // The static icons are decoded and tinted only if no earlier instance has done so; later
      // contexts are not used for them.
      if (mBitmapIconRegular == null)
      {
         mBitmapIconRegular = Utils.colorBitmapDefault(context, R.drawable.ic_insert_drive_file_white_48dp);
      }
      if (mBitmapIconVideo == null)
      {
         mBitmapIconVideo = Utils.colorBitmapDefault(context, R.drawable.ic_movie_white_48dp);
      }
   }

   /**
    * Prefers the DTO's display name; without one, falls back to the last segment of its Id, which
    * requires the DTO to carry an Id.
    */
   private String getDisplayName(DTO dto)
   {
      Result<String, ?> result = dto.get(DTDisplayName.class);
      if (result.isOk())
      {
         return result.get();
      }
      else
      {
         return dto.get(DTId.class).get().getLastSegment();
      }
   }

   public void addCustomInfoProvider(IBitmapInfoProvider customInfoProvider)
   {
      mCustomInfoProviders.add(customInfoProvider);
   }

   public void addCustomInfoProvider(List<IBitmapInfoProvider> customInfoProviders)
   {
      mCustomInfoProviders.addAll(customInfoProviders);
   }

   @Override
   public void setPaddingTop(int paddingTopPx)
   {
      mPaddingIconViewsTop = paddingTopPx;
   }

   @Override
   public void setViewCreator(ViewCreator<View, View, View, ViewImage, ViewVideo> viewCreator)
   {
      mViewCreator = viewCreator;
   }

   /**
    * A view from the creator must be a ViewImagesText, or the cast fails. The display name is set
    * on every call, including prepare calls.
    */
   @Override
   public View getViewRegular(int position, final DTO dto, View currentView, final ViewGroup parent, boolean isPrepare)
   {
      ViewImagesText rtn;

      if (currentView == null)
      {
         if (mViewCreator != null)
         {
            rtn = (ViewImagesText) mViewCreator.createViewRegular(parent.getContext());
         }
         else
         {
            rtn = null;
         }
         if (rtn == null)
         {
            rtn = new ViewImagesText(parent.getContext());
         }
         ViewImage2 image = rtn.createNextIco();
         // Each new view gets its own immutable copy of the shared tinted icon.
         image.setImage(mBitmapIconRegular.copy(mBitmapIconRegular.getConfig(), false));
         // Top padding keeps a header from covering the icon; it is applied only at creation, so a
         // later setPaddingTop reaches only new views.
         rtn.setPadding(0, mPaddingIconViewsTop, 0, 0);
         dispatchCreatedViewRegular(rtn, position, dto, isPrepare);
      }
      else
      {
         rtn = (ViewImagesText) currentView;
      }
      rtn.setText(getDisplayName(dto));
      return rtn;
   }

   /**
    * A view from the creator must be a ViewDirectory. Only non-prepare calls fill in the name and
    * the folder preview images.
    */
   @Override
   public ViewDirectory getViewDirectory(int position, final DTO dto, final View currentView, final ViewGroup parent, boolean isPrepare, ListeningExecutorService service)
   {
      ViewDirectory rtn;
      if (currentView == null)
      {
         if (mViewCreator != null)
         {
            rtn = (ViewDirectory) mViewCreator.createViewDirectory(parent.getContext(), service);
         }
         else
         {
            rtn = null;
         }
         if (rtn == null)
         {
            // The default folder view gets the pool, the current mime type filter, the executor
            // and this getter, so a filter set later does not reach folder views already built.
            rtn = new ViewDirectory(parent.getContext(), mDataSourcePool, mMimeTypeFilter, service, this);
         }
         rtn.setExtraPadding(0, mPaddingIconViewsTop, 0, 0);
         dispatchCreatedViewDirectory(rtn, position, dto, isPrepare);
      }
      else
      {
         rtn = (ViewDirectory) currentView;
      }
      if (!isPrepare)
      {
         rtn.setText(getDisplayName(dto));
         final Id id = dto.get(DTId.class).get();
         // Loads the folder's preview images from the pool using the DTO's Id.
         rtn.setImagesByFolder(mDataSourcePool, id);
      }
      return rtn;
   }

   @Override
   public View getViewLoadingPage(View view, ViewGroup parent, boolean isPrepare)
   {
      // A view from the creator must be a LayoutFrame. It has no DTO, so reuse returns the view
      // unchanged.
      LayoutFrame rtn;if (view == null)
      {
         if (mViewCreator != null)
         {
            rtn = (LayoutFrame) mViewCreator.createViewLoadingPage(parent.getContext());
         }
         else
         {
            rtn = null;
         }
         if (rtn == null)
         {
            rtn = new LayoutFrame(parent.getContext())
            {
               // measures with the height spec in both directions
               @Override
               protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
               {
                  // Passing the height spec as the width spec too makes the frame measure as wide
                  // as it is tall.
                  super.onMeasure(heightMeasureSpec, heightMeasureSpec);
               }
            };
         }
         // The spinner is added only at creation, also to frames from the view creator; a reused
         // frame keeps the spinner it already has.
         ProgressBar progress = new ProgressBar(parent.getContext());
         progress.setIndeterminate(true);
         rtn.setGravity(Gravity.CENTER);
         rtn.addView(progress);
         dispatchCreatedViewLoadingPage(rtn, isPrepare);
      }
      else
      {
         rtn = (LayoutFrame) view;
      }
      return rtn;
   }

   /**
    * Views from the creator get the same setup as default ones. Reuse sends onReusingViewImage
    * instead of onCreatedViewImage, so listeners can reset per-position state.
    */
   @Override
   public ViewImage getViewImage(int position, final DTOContainer dtoContainer, final View currentView, final ViewGroup parent, boolean isPrepare, @Nullable ImageInfo prepared)
   {
      ViewImage2 rtn;
      if (currentView == null)
      {
         if (mViewCreator != null)
         {
            rtn = mViewCreator.createViewImage(parent.getContext());
         }
         else
         {
            rtn = null;
         }
         if (rtn == null)
         {
            // Quad views are square and fill their bounds past the edges; plain views fit the
            // whole image inside.
            if (mUseQuads)
            {
               rtn = new QuadraticViewImage2(parent.getContext());
               rtn.setScaleTypeFitOutside();
            }
            else
            {
               rtn = new ViewImage2(parent.getContext());
               rtn.setScaleTypeFitInside();
            }
         }
         rtn.setSelectionAnimationEnabled(true);
         rtn.setBackgrondVisibleWithImage(false);
         // Adds the whole list of custom info providers collected so far; providers added
         // afterwards do not reach this view.
         rtn.addBitmapInfoProvider(mCustomInfoProviders);
         rtn.setSourceNameProvider(mSourceNameProvider);
         dispatchCreatedViewImage((ViewImage) rtn, position, dtoContainer.getDto(), isPrepare);
      }
      else
      {
         rtn = (ViewImage2) currentView;
         dispatchReusingViewImage((ViewImage) rtn, position, dtoContainer.getDto(), isPrepare);
      }
      if (!isPrepare)
      {
         Id id = dtoContainer.getId();
         // The prepared info is set before the async load starts, so the view knows the image size
         // before the pixels arrive.
         rtn.setImageInfo(prepared);
         rtn.setImageAsync(mDataSourcePool, id);
      }
      else
      {
         // A prepare view never loads pixels; clearing removes any image left from the view's
         // earlier position while still setting the size info.
         rtn.clearImage();
         rtn.setImageInfo(prepared);
      }
      return (ViewImage) rtn;
   }

   /**
    * Looks for the size in three steps: an ImageInfo stored on the DTO, then a rotated size from
    * the DTO's own data, then decoding the source itself. A found size with zero width or height,
    * for example 4000 × 0, gives null, as does a failed decode.
    */
   @Override
   public ImageInfo prepareImageObject(int position, DTO dto)
   {
      ImageInfo rtn = dto.get(DTImageInfo.class, null);
      if (rtn != null)
      {
         return rtn;
      }
      Dimension dimension = UtilBitmap.getRotatedDimension(dto);
      if (dimension != null)
      {
         if (dimension.getWidth() == 0 || dimension.getHeight() == 0)
         {
            Log.e(getClass(), "Can't get size properly from DTO!");
            return null;
         }
         return new ImageInfo(dimension);
      }
      else
      {
         // Decodes the size with Skia through the source manager's pool and the VFS cache, using
         // the DTO's Id; this may read the file and so costs more than the steps above.
         Result<Dimension, DecErr> dimensionResult = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(),
                 SM.getDSP(), dto.get(DTId.class).get(), VFS.getCache(), false);
         if (dimensionResult.isOk())
         {
            if (dimensionResult.get().getWidth() == 0 || dimensionResult.get().getHeight() == 0)
            {
               Log.e(getClass(), "Can't get size properly from id!");
               return null;
            }
            return new ImageInfo(dimensionResult.get());
         }
         else
         {
            dimensionResult.logErr();
            return null;
         }
      }
   }

   /**
    * Views from the creator must be ViewVideo. Listeners hear only of created video views, not
    * reused ones.
    */
   @Override
   public ViewVideo getViewVideo(int position, DTO dto, View currentView, ViewGroup parent,
                                 boolean isPrepare, ListeningExecutorService service,
                                 @Nullable ImageInfo prepared)
   {
      ViewVideo rtn;
      if (currentView == null)
      {
         if (mViewCreator != null)
         {
            rtn = mViewCreator.createViewVideo(parent.getContext(), service);
         }
         else
         {
            rtn = null;
         }
         if (rtn == null)
         {
            rtn = new ViewVideo(parent.getContext(), service);
         }
         rtn.setVideoIcon(mBitmapIconVideo);
         dispatchCreatedViewVideo(rtn, position, dto, isPrepare);
      }
      else
      {
         rtn = (ViewVideo) currentView;
      }
      // With prepared info the view adjusts its bounds to the rotated size; without it, adjusting
      // is turned off so a reused view does not keep bounds from its earlier position.
      if (prepared != null)
      {
         rtn.setAdjustViewBounds(true);
         rtn.setReferenceDims(prepared.getRotatedSize().getWidth(),
                 prepared.getRotatedSize().getHeight());
      }
      else
      {
         rtn.setAdjustViewBounds(false);
      }
      if (!isPrepare)
      {
         Id id = dto.get(DTId.class).get();
         // The video is loaded through the merged pool only for views that will be shown.
         rtn.setVideo(mDataSourcePool, id);
      }
      return rtn;
   }

   /**
    * Uses the rotated size from the DTO's own data when present; otherwise decodes the video's
    * info through the pool. Unlike images, a zero width or height here is not turned into null.
    */
   @Override
   public ImageInfo prepareVideoObject(int position, DTO dto)
   {
      Dimension dimensionFromDTO = UtilBitmap.getRotatedDimension(dto);
      if (dimensionFromDTO != null)
      {
         return new ImageInfo(dimensionFromDTO);
      }
      else
      {
         Result<VideoInfo, DecErr> dimensionFromVideo = VideoCreatorQueue.decodeVideoInfo(mDataSourcePool, dto);
         if (dimensionFromVideo.isOk())
         {
            // The decoded VideoInfo is returned directly as the ImageInfo result.
            return dimensionFromVideo.get();
         }
         else
         {
            dimensionFromVideo.logErr();
            return null;
         }
      }
   }

   @Override
   public void setViewDirectoryMimeTypeFilter(DTMimeType.MimeType.Filter filter)
   {
      mMimeTypeFilter = filter;
   }

   @Override
   public OnViewCreatedListener<View, View, View, ViewImage, ViewVideo> registerListener(
           OnViewCreatedListener<View, View, View, ViewImage,
                   ViewVideo> listener)
   {
      // Returns the listener passed in, so the caller can keep it for unregisterListener.
      mListeners.add(listener);
      return listener;
   }

   @Override
   public void unregisterListener(OnViewCreatedListener<View, View, View, ViewImage, ViewVideo> listener)
   {
      // Removes only the first entry equal to the listener; a listener added twice stays
      // registered once.
      mListeners.remove(listener);
   }

   @Override
   public void clearListener()
   {
      mListeners.clear();
   }

   private void dispatchCreatedViewDirectory(ViewDirectory view, int position, DTO dto, boolean isPrepare)
   {
      for (OnViewCreatedListener<View, View, View, ViewImage, ViewVideo> listener : mListeners)
      {
         listener.onCreatedViewDirectory(view, position, dto, isPrepare);
      }
   }

   private void dispatchCreatedViewImage(ViewImage view, int position, Optional<DTO> dto, boolean isPrepare)
   {
      for (OnViewCreatedListener<View, View, View, ViewImage, ViewVideo> listener : mListeners)
      {
         listener.onCreatedViewImage(view, position, dto, isPrepare);
      }
   }

   private void dispatchReusingViewImage(ViewImage view, int position, Optional<DTO> dto, boolean isPrepare)
   {
      for (OnViewCreatedListener<View, View, View, ViewImage, ViewVideo> listener : mListeners)
      {
         listener.onReusingViewImage(view, position, dto, isPrepare);
      }
   }

   private void dispatchCreatedViewLoadingPage(View view, boolean isPrepare)
   {
      for (OnViewCreatedListener<View, View, View, ViewImage, ViewVideo> listener : mListeners)
      {
         listener.onCreatedViewLoadingPage(view, isPrepare);
      }
   }

   private void dispatchCreatedViewRegular(View view, int position, DTO dto, boolean isPrepare)
   {
      for (OnViewCreatedListener<View, View, View, ViewImage, ViewVideo> listener : mListeners)
      {
         listener.onCreatedViewRegular(view, position, dto, isPrepare);
      }
   }

   private void dispatchCreatedViewVideo(ViewVideo view, int position, DTO dto, boolean isPrepare)
   {
      for (OnViewCreatedListener<View, View, View, ViewImage, ViewVideo> listener : mListeners)
      {
         listener.onCreatedViewVideo(view, position, dto, isPrepare);
      }
   }

   public void setUseQuadsEnabled(boolean useQuadsEnabled)
   {
      mUseQuads = useQuadsEnabled;
   }

   /**
    * Image view measured from the height spec in both directions, so its width equals its height.
    */
   static class QuadraticViewImage2 extends ViewImage2
   {

      public QuadraticViewImage2(Context context)
      {
         super(context);
      }

      // measures with the height spec in both directions
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
      {
         super.onMeasure(heightMeasureSpec, heightMeasureSpec);
      }
   }
}
