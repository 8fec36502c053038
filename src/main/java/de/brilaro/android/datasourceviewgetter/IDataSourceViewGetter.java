package de.brilaro.android.datasourceviewgetter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.core.concurrent.ListeningExecutorService;

import std.Optional;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTMimeType;

/**
 * Creates and fills the views for the DTOs of a data source.
 *
 * @param <RegularView>     View type for files
 * @param <DirectoryView>   View type for folders
 * @param <LoadingPageView> View type for loading pages
 * @param <ImageView>       View type for images
 * @param <VideoView>       View type for videos
 */
public interface IDataSourceViewGetter<RegularView extends View, DirectoryView extends View, LoadingPageView extends View, ImageView extends View, VideoView extends View, PrepImage, PrepVideo>
{
   /**
    * Returned by Utils.getItemViewTypeEnum to choose which getView method builds the view for a
    * DTO.
    */
   enum ViewType
   {
      /**
       * Signals that the DTO was null and a placeholder view was returned.
       */
      LoadingPage,

      /**
       * Signals the type Directory
       */
      Folder,

      /**
       * Signals a DTO that is neither a directory, an image nor a video
       */
      Regular,

      /**
       * Signals a DTO with mime type Image
       */
      Image,

      /**
       * Signals a DTO with mime type Video
       */
      Video
   }

   /**
    * Sets the top padding. Good to prevent the header from overlapping the icon.
    */
   void setPaddingTop(int paddingTopPx);

   /**
    * You can specify your custom views.
    *
    * @param creator
    */
   void setViewCreator(ViewCreator<RegularView, DirectoryView, LoadingPageView, ImageView, VideoView>
                               creator);

   /**
    * Call this method to convert any DTO into its view.
    *
    * @param position    The position of the DTO in the list
    * @param currentView Can be null
    * @param parent      The parent viewGroup
    * @param isPrepare   Mark the provided view as dummy which will not be displayed
    *
    * @return The view created for the given DTO
    */
   RegularView getViewRegular(int position, DTO dto, View currentView,
                              ViewGroup parent, boolean isPrepare);

   /**
    * Call this method to convert any DTO into its view.
    *
    * @param position    The position of the DTO in the list
    * @param currentView Can be null
    * @param parent      The parent viewGroup
    * @param isPrepare   Mark the provided view as dummy which will not be displayed
    *
    * @return The view created for the given DTO
    */
   DirectoryView getViewDirectory(int position, DTO dto, View currentView,
                                  ViewGroup parent, boolean isPrepare, ListeningExecutorService service);

   /**
    * Call this method to convert any DTO into its view.
    *
    * @param currentView Can be null
    * @param parent      The parent viewGroup
    * @param isPrepare   Mark the provided view as dummy which will not be displayed
    *
    * @return The view created for a LoadingPage
    */
   LoadingPageView getViewLoadingPage(View currentView, ViewGroup parent, boolean isPrepare);

   /**
    * Call this method to convert any DTO into its view.
    *
    * @param position    The position of the DTO in the list
    * @param currentView Can be null
    * @param parent      The parent viewGroup
    * @param isPrepare   Mark the provided view as dummy which will not be displayed
    *
    * @return The view created for the given DTO
    */
   ImageView getViewImage(int position, DTOContainer DTOContainer, View currentView,
                          ViewGroup parent, boolean isPrepare, @Nullable PrepImage prepared);

   /**
    * Call this method once in a position. You can calculate expensive values and make them available in {@link #getViewImage(int, DTOContainer, View, ViewGroup, boolean, Object)}
    */
   PrepImage prepareImageObject(int position, DTO dto);

   /**
    * Call this method to convert any DTO into its view.
    *
    * @param position    The position of the DTO in the list
    * @param currentView Can be null
    * @param parent      The parent viewGroup
    * @param isPrepare   Mark the provided view as dummy which will not be displayed
    *
    * @return The view created for the given DTO
    */
   VideoView getViewVideo(int position, DTO dto, View currentView,
                          ViewGroup parent, boolean isPrepare, ListeningExecutorService service,
                          @Nullable PrepVideo prepared);

   /**
    * Call this method once in a position. You can calculate expensive values and make them available in {@link #getViewVideo(int, DTO, View, ViewGroup, boolean, ListeningExecutorService, Object)}
    */
   PrepVideo prepareVideoObject(int position, DTO dto);

   /**
    * Specify your own MimeType Filter
    */
   void setViewDirectoryMimeTypeFilter(DTMimeType.MimeType.Filter mimeTypeFilter);

   /**
    * This listener is notified while constructing and or reusing views
    */
   interface OnViewCreatedListener<RegularView extends View, DirectoryView extends View, LoadingPageView extends View, ImageView extends View, VideoView extends View>
   {
      /**
       * Called while creating a view
       *
       * @param isPrepare Indicates if the provided view is a dummy view
       */
      void onCreatedViewRegular(RegularView view, int position, DTO dto, boolean isPrepare);

      /**
       * Called while creating a view
       *
       * @param isPrepare Indicates if the provided view is a dummy view
       */
      void onCreatedViewDirectory(DirectoryView view, int position, DTO dto, boolean isPrepare);

      /**
       * Called while creating a view
       *
       * @param isPrepare Indicates if the provided view is a dummy view
       */
      void onCreatedViewLoadingPage(LoadingPageView view, boolean isPrepare);

      /**
       * Called while creating a view
       *
       * @param isPrepare Indicates if the provided view is a dummy view
       */
      void onCreatedViewImage(ImageView view, int position, Optional<DTO> dto, boolean isPrepare);

      /**
       * Called while reusing a view
       *
       * @param isPrepare Indicates if the provided view is a dummy view
       */
      void onReusingViewImage(ImageView view, int position, Optional<DTO> dto, boolean isPrepare);

      /**
       * Called while creating a view
       *
       * @param isPrepare Indicates if the provided view is a dummy view
       */
      void onCreatedViewVideo(VideoView view, int position, DTO dto, boolean isPrepare);
   }

   /**
    * Creates the custom views. A view creator may return null to get the default view.
    *
    * @param <RegularView>
    * @param <DirectoryView>
    * @param <LoadingPageView>
    * @param <ImageView>
    * @param <VideoView>
    */
   interface ViewCreator<RegularView extends View, DirectoryView extends View, LoadingPageView extends View, ImageView extends View, VideoView extends View>
   {
      /**
       * Each create method may return null, in which case the default view is built instead.
       */
      RegularView createViewRegular(Context context);

      DirectoryView createViewDirectory(Context context, ListeningExecutorService service);

      LoadingPageView createViewLoadingPage(Context context);

      ImageView createViewImage(Context context);

      VideoView createViewVideo(Context context, ListeningExecutorService service);
   }

   /**
    * Returns the same listener it was given.
    */
   OnViewCreatedListener<RegularView, DirectoryView, LoadingPageView, ImageView, VideoView>
   registerListener(OnViewCreatedListener<RegularView, DirectoryView, LoadingPageView, ImageView,
           VideoView> listener);

   /**
    * Removes one matching entry; a listener that was added twice stays registered once.
    */
   void unregisterListener(OnViewCreatedListener<RegularView, DirectoryView, LoadingPageView, ImageView, VideoView> listener);

   void clearListener();
}
