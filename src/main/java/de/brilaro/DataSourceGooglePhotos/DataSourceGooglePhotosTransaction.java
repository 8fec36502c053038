/*
 * Hands out the data source's abstractions by interface class, creating a fresh object over the
 * shared data source on every request. The OAuth2 and logout interfaces both get the
 * authenticator. DSRemote gets an empty anonymous implementation. Any other class returns
 * AbstractionNotAvailable.
 */
package de.brilaro.DataSourceGooglePhotos;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;

public class DataSourceGooglePhotosTransaction implements DataSourceTransaction {
	DataSourceGooglePhotos datasource;
	public DataSourceGooglePhotosTransaction (DataSourceGooglePhotos datasource) {
		this.datasource = datasource;
	}
	
	@Override
	public <T> Result<T, DSErr> getAbstraction (Class<T> clazz) {
		if (clazz.equals(DSAuthenticationOAuth2.class)) {
			// The unchecked cast holds because clazz was matched exactly to an interface that the
			// created object implements.
			return Result.ok((T) new DataSourceGooglePhotosAuthenticator(datasource));
		}
		if (clazz.equals(DSLogout.class)) {
			return Result.ok((T) new DataSourceGooglePhotosAuthenticator(datasource));
		}
		if (clazz.equals(DSQuery.class)) {
			return Result.ok((T) new DataSourceGooglePhotosQuery(datasource));
		}
		if (clazz.equals(DSIdRead.class)) {
			return Result.ok((T) new DataSourceGooglePhotosReader(datasource));
		}
		if (clazz.equals(DSImageThumbnails.class)) {
			return Result.ok((T) new DataSourceGooglePhotosThumbnails(datasource));
		}
		if (clazz.equals(DSRemote.class)) {
			return Result.ok((T) new DSRemote() {});
		}
		
		return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable));
	}
}
