/*
 * Lists the user's photo albums one page at a time, as a cursor over a single growing response.
 * Paging and cursor moves go through UtilIterators, which is given this iterator through the
 * FetchUpToFuns and MoveAccessFuns interfaces. Through that path, grow() extends mergedResponse,
 * and itemCount() and nextPageToken() report its state. The first page gets a synthesized
 * auto-backup album placed in front. Every fetched album is also written to the shared cache.
 */
package de.brilaro.DataSourceGooglePhotos.iterators;

import de.brilaro.DataSourceGooglePhotos.AutoBackup;
import de.brilaro.DataSourceGooglePhotos.DataSourceGooglePhotosCache;
import de.brilaro.DataSourceGooglePhotos.ExceptionMapper;
import de.brilaro.DataSourceGooglePhotos.GooglePhotosDTO;
import de.brilaro.core.collections.Arrays;
import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;
import de.brilaro.googlephotos.rest.v1.Album;
import de.brilaro.googlephotos.rest.v1.Albums;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

public class AlbumsIterator implements Iterator<DTO>, UtilIterators.FetchUpToFuns<Albums.ListAlbumsResponse>,UtilIterators.MoveAccessFuns {

   /**
    * Static, so it sets the page size for every AlbumsIterator at once.
    */
   static int pageSize = 50;
   /**
    * Starts at -1, before the first album, so getCurrent gives NoData until move is called.
    */
   int currentIndex=-1;
   Albums.ListAlbumsResponse mergedResponse = null;
   PhotosClient client;
   DataSourceGooglePhotosCache cache;

   public AlbumsIterator(PhotosClient client, DataSourceGooglePhotosCache cache){
      this.client = client;
      this.cache = cache;
   }

   @Override
   public Result<Long, DSErr> getSizeHint() {
      if(mergedResponse == null){
         return Result.ok(1L);
      }
      else{
         // The album array already includes the synthesized auto-backup entry. So a first page of
         // 50 albums gives length 51 and a hint of 52.
         return Result.ok((long)(mergedResponse.albums.length+1));
      }
   }

   @Override
   public Result<DTO, DSErr> getCurrent() {
      if(mergedResponse != null && currentIndex >= 0 && currentIndex < mergedResponse.albums.length){
         return Result.ok(GooglePhotosDTO.toDto(mergedResponse.albums[currentIndex]));
      }
      else{
         return Result.err(new DSErr(DSErr.DSErrType.NoData));
      }
   }

   @Override
   public Result<Long, DSErr> move(long steps) {
      // If moveToIndex throws, currentIndex keeps its old value. The catch then reports an error
      // without moving.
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
      // Returns a fresh iterator on the same client and cache, at index -1 with nothing loaded.
      // The next access fetches again from the first page.
      return Result.ok(new AlbumsIterator(client, cache));
   }

   @Override
   public int itemCount() {
      return mergedResponse == null ? 0 : mergedResponse.albums.length;
   }

   @Override
   public String nextPageToken() {

      return mergedResponse == null ? null : mergedResponse.nextPageToken;
   }

   @Override
   public Albums.ListAlbumsResponse grow() throws GoogleException, InterruptedException {
      Albums.ListAlbumsResponse res = Albums.list(client, pageSize, mergedResponse == null ? null : mergedResponse.nextPageToken, false);
      // Only albums from the service are cached; the synthesized auto-backup album added below is
      // not.
      if(cache != null){
         for(Album a : res.albums){
            cache.putAlbum(a);
         }
      }
      if(mergedResponse == null){
         mergedResponse = res;
         // Only the first page gets the auto-backup album, inserted at index 0. Later pages are
         // merged after it.
         mergedResponse.albums = Arrays.cow(mergedResponse.albums, list-> {
            list.add(0, AutoBackup.makeAutoBackupAlbum());
         });
      }
      else{
         mergedResponse = mergedResponse.merge(res);
      }
      return mergedResponse;
   }

   @Override
   public boolean fetchUpTo(int index) throws InterruptedException, GoogleException {
      return UtilIterators.fetchEntriesUpTo(client,index,mergedResponse,pageSize,this);
   }
}
