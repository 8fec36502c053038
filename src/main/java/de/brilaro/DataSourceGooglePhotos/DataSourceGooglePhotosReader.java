/*
 * Streams the original file of one media item. The item metadata comes through UtilCache, using
 * the shared cache, and its original download URL is requested with the current client. The
 * response stream is handed to the caller's receiver. An id from which no media id can be
 * extracted is logged and rejected as a protocol error.
 */
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.core.log.Log;
import de.brilaro.googlephotos.PhotosClient;
import de.brilaro.googlephotos.UtilMediaItems;
import de.brilaro.googlephotos.rest.v1.MediaItem;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;

public class DataSourceGooglePhotosReader implements DSIdRead {
	DataSourceGooglePhotos dataSource;
	public DataSourceGooglePhotosReader (DataSourceGooglePhotos dataSource) {
		this.dataSource = dataSource;
	}
	
	@Override
	public <Res> Result<Res, DSErr> read (Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> transactionReceiver) {
		PhotosClient photosClient = dataSource.getPhotosClient();
		if (photosClient == null) {
			return Result.err(ExceptionMapper.createAuthDenied(null));
		}
		
		String mediaId = GooglePhotosId.getMediaId(id);
		if (mediaId == null) {
			Log.e(getClass(), "Non-item id passed to read(): " + id.toString(), new IllegalArgumentException());
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, new IllegalArgumentException()));
		}
		
		try {
			MediaItem item = UtilCache.getMediaItem(photosClient, dataSource.getCache(), mediaId);
			
			return UtilRead.executeReadRequest(UtilRead.makeReadRequest(photosClient, UtilMediaItems.getOriginalDownloadUrl(item)), transactionReceiver);
		}
		catch (Exception e) {
			// Any exception from the metadata lookup or the download request is turned into a
			// DSErr by ExceptionMapper rather than thrown.
			return Result.err(ExceptionMapper.mapException(e));
		}
	}
}
