/*
 * Entry point holding the state that all abstractions share: the current PhotosClient, which is
 * null until authentication succeeds and again after logout, and the file cache created in the
 * constructor. Each execute call hands the receiver a fresh transaction over this same object. So
 * when the authenticator swaps the client, later queries, reads and thumbnail calls see the new
 * one.
 */
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.googlephotos.PhotosClient;

import java.io.IOException;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;

public class DataSourceGooglePhotos implements DataSource {
	public final static String DATASOURCE_ID = "google";

	public final static String READ_ONLY_SCOPE = "https://www.googleapis.com/auth/photoslibrary.readonly";

	private PhotosClient photosClient;
	private DataSourceGooglePhotosCache cache;
	
	public DataSourceGooglePhotos () throws IOException, InterruptedException {
		cache = new DataSourceGooglePhotosCache();
	}
	
	public void setPhotosClient (PhotosClient photosClient) {
		this.photosClient = photosClient;
	}
	
	public PhotosClient getPhotosClient () {
		return photosClient;
	}
	
	public DataSourceGooglePhotosCache getCache () {
		return cache;
	}
	
	public void setCache (DataSourceGooglePhotosCache cache) {
		this.cache = cache;
	}
	
	@Override
	public <T> Result<T, DSErr> execute (IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> transactionReceiver) {
		// The isolation level is not consulted; every call gets a new transaction.
		return transactionReceiver.apply(new DataSourceGooglePhotosTransaction(this));
	}
	
	@Override
	public String getId () {
		return DATASOURCE_ID;
	}
}
