/*
 * Serves resized image reads. mapSize packs a requested width and height into one mapping id. read
 * unpacks it, rechecks the range, and downloads the item at that size through the same
 * cache-then-request path as full reads. Each dimension must lie between 1 and 16383.
 */
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.core.log.Log;
import de.brilaro.googlephotos.PhotosClient;
import de.brilaro.googlephotos.UtilMediaItems;
import de.brilaro.googlephotos.rest.v1.MediaItem;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSImageThumbnails;

public class DataSourceGooglePhotosThumbnails implements DSImageThumbnails {
	DataSourceGooglePhotos dataSource;
	public DataSourceGooglePhotosThumbnails (DataSourceGooglePhotos dataSource) {
		this.dataSource = dataSource;
	}
	
	@Override
	public Optional<ThumbnailMapping> mapSize (int width, int height) {
		/** width in the upper, height in the lower 32 bits of the mapping id */
		if (width <= 0 || height <= 0 || width >= 16384 || height >= 16384) {
			return Optional.none();
		}
		
		// For example, 640x480 gives 640 << 32 | 480 = 2748779069920. Because height is positive,
		// OR-ing it in cannot sign-extend into the width bits.
		return Optional.some(ThumbnailMapping.createWithId(((long) width << 32) | height));
	}
	
	@Override
	public <Res> Result<Res, DSErr> read (Id id, ThumbnailMapping mapping, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> transactionReceiver) {
		PhotosClient photosClient = dataSource.getPhotosClient();
		if (photosClient == null) {
			return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
		}
		
		String mediaId = GooglePhotosId.getMediaId(id);
		if (mediaId == null) {
			Log.e(getClass(), "read() called on non-mediaitem id: " + id.toString(), new IllegalArgumentException());
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError));
		}
		
		// The arithmetic shift and the mask reverse mapSize exactly for ids it produced; ids from
		// elsewhere are caught by the range check below.
		int width = (int) (mapping.getId() >> 32);
		int height = (int) (mapping.getId() & 0xffffffffL);
		
		if (width <= 0 || height <= 0 || width >= 16384 || height >= 16384) {
			Log.e(getClass(), String.format("read() called with strange dimensions: %dx%d", width, height), new IllegalArgumentException());
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError));
		}
		
		try {
			MediaItem item = UtilCache.getMediaItem(photosClient, dataSource.getCache(), mediaId);
			
			return UtilRead.executeReadRequest(UtilRead.makeReadRequest(photosClient, UtilMediaItems.getDownloadUrl(item, width, height)), transactionReceiver);
		}
		catch (Exception e) {
			return Result.err(ExceptionMapper.mapException(e));
		}
	}
}
