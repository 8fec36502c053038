/*
 * Lists the media items of one album page by page, in the same way the album iterator does.
 * UtilIterators drives moves and paging through this object's itemCount, nextPageToken and grow.
 * Each page is merged into mergedResponse, and every item is put into the cache. The album itself
 * is looked up once, lazily, only to give a size hint.
 */
package de.brilaro.DataSourceGooglePhotos.iterators;

import de.brilaro.DataSourceGooglePhotos.DataSourceGooglePhotosCache;
import de.brilaro.DataSourceGooglePhotos.ExceptionMapper;
import de.brilaro.DataSourceGooglePhotos.GooglePhotosDTO;
import de.brilaro.DataSourceGooglePhotos.UtilCache;
import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;
import de.brilaro.googlephotos.rest.v1.Album;
import de.brilaro.googlephotos.rest.v1.MediaItem;
import de.brilaro.googlephotos.rest.v1.MediaItems;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

public class MediaItemsIterator implements Iterator<DTO>, UtilIterators.MoveAccessFuns, UtilIterators.FetchUpToFuns<MediaItems.SearchMediaItemsResponse> {
   int pageSize = 100;
   int currentIndex = -1;
   MediaItems.SearchMediaItemsResponse mergedResponse=null;
   PhotosClient client;
   /**
    * May be the auto-backup marker id. In that case grow searches without an album filter, while
    * the DTOs still carry this id.
    */
   String albumId;
   DataSourceGooglePhotosCache cache;
   Album album = null;


   public MediaItemsIterator(PhotosClient client, DataSourceGooglePhotosCache cache,  String albumId){
      this.client = client;
      this.albumId = albumId;
      this.cache = cache;
   }

   Album getAlbum()throws GoogleException, InterruptedException{
      if(album==null){
         // Memoized only after a successful lookup. If the lookup throws, album stays null and the
         // next call tries again.
         album = UtilCache.getAlbum(client,cache,albumId);
      }
      return album;
   }

   @Override
   public Result<Long, DSErr> getSizeHint() {
      try {
         Album album = getAlbum();
         // Prefers the album's reported count when it is non-negative. Otherwise it uses loaded
         // items plus one, so a count of -1 with 200 items loaded gives 201. This may make a
         // network call through getAlbum.
         return Result.ok(album.mediaItemsCount >= 0 ? album.mediaItemsCount : (1 + (mergedResponse != null ? mergedResponse.mediaItems.length : 0)));
      }
      catch(Exception e){
         return Result.err(ExceptionMapper.mapException(e));
      }
   }

   @Override
   public Result<DTO, DSErr> getCurrent() {
      // itemCount() is 0 while nothing is loaded, so this check also keeps mergedResponse from
      // being read while it is null.
      if(currentIndex >= 0 && currentIndex < itemCount()){
         return Result.ok(GooglePhotosDTO.toDto(albumId, mergedResponse.mediaItems[currentIndex]));
      }
      else{
         return Result.err(new DSErr(DSErr.DSErrType.NoData));
      }
   }

   @Override
   public Result<Long, DSErr> move(long steps) {
      // If moveToIndex throws, the assignment is skipped and the position stays unchanged.
      int old = currentIndex;
      try {
         currentIndex = UtilIterators.moveToIndex(currentIndex, steps, this);
         return Result.ok((long) (currentIndex - old));
      }
      catch(Exception e){
         return Result.err(ExceptionMapper.mapException(e));
      }
   }

   @Override
   public Result<Iterator<DTO>, DSErr> revalidate() {
      return Result.ok(new MediaItemsIterator(client, cache, albumId));
   }

   @Override
   public boolean fetchUpTo(int index) throws InterruptedException, GoogleException {
      return UtilIterators.fetchEntriesUpTo(client,index,mergedResponse,pageSize,this);
   }

   @Override
   public int itemCount() {
      return mergedResponse == null ? 0 : mergedResponse.mediaItems.length;
   }

   @Override
   public String nextPageToken() {
      return mergedResponse == null ? null : mergedResponse.nextPageToken;
   }

   @Override
   public MediaItems.SearchMediaItemsResponse grow() throws GoogleException, InterruptedException {
      String searchAlbumId = albumId;
      // the auto backup album searches without an album id
      if(searchAlbumId != null && searchAlbumId.equals("%%auto-backup%%")){
         searchAlbumId = null;
      }
      // nextPageToken() is null before the first page, which asks for the start of the results.
      MediaItems.SearchMediaItemsResponse res = MediaItems.search(client, searchAlbumId, pageSize, nextPageToken());
      if(cache != null){
         for(MediaItem i : res.mediaItems){
            cache.putItem(i);
         }
      }
      if(mergedResponse == null){
         mergedResponse = res;
      }
      else{
         mergedResponse = mergedResponse.merge(res);
      }
      return mergedResponse;
   }
}
