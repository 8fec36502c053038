package de.brilaro.dbx;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Panic;
import std.Result;

public class DbxSession {
	private static final String DBX_API_ARG = "Dropbox-API-Arg";
	private final DbxService mService;
	private final DbxToken mToken;
	static final String BASE_URL = "https://api.dropboxapi.com/2/";
	static final String DOWN_URL = "https://content.dropboxapi.com/2/";
	private static final String USER_AGENT = "wdy-dbx-client";


	DbxSession(DbxService service, DbxToken token) {
		mService = service;
		mToken = token;
	}

	Result<JSONObject, DBXErr> getUserInternal() {
		return DbxService.parseJSON(reqJson().setURL(new URLBuilder(BASE_URL).addPath("users", "get_current_account").removeSeparator())
				.prepare());
	}

	/**
	 * Creates a plain request and sets: useragent, metrics and access token.
	 */
	HTTPRequestBuilder req() {
		final HTTPRequestBuilder b = new HTTPRequestBuilder();
		b.setMetricsEnabled(true);
		b.putHeader("User-Agent", USER_AGENT);
		b.putHeader("Accept-Encoding", "gzip", "deflate");
		b.putHeader("Authorization", "Bearer " + mToken.getAccessToken());
		return b;
	}

	/**
	 * Uses {@link #req()} but sets the Accept header to application/json, an empty content-type and the POST method.
	 */
	HTTPRequestBuilder reqEmpty() {
		final HTTPRequestBuilder b = req();
		b.putHeader("Accept", "application/json");
		b.putHeader("Content-Type", "");
		b.setMethod(Method.POST);
		return b;
	}

	/**
	 * Uses {@link #req()} but sets the Accept and content-type header to application/json and the POST method.
	 * Additionally a json null is set as the body.
	 */
	HTTPRequestBuilder reqJson() {
		final HTTPRequestBuilder b = req();
		b.putHeader("Accept", "application/json");
		b.putHeader("Content-Type", "application/json");
		b.setMethod(Method.POST);
		b.setBody(HTTPBody.createRaw("application/json", "null".getBytes()));
		return b;
	}


	/**
	 * Starts a recursive listFolder search. Use {@link DbxEntryPager} to traverse through the set.
	 */
	public Result<DbxEntryPager, DBXErr> listFolder(String path) {
		return listFolder(path, true);
	}

	/**
	 * Starts a listFolder search. Use {@link DbxEntryPager} to traverse through the set.
	 */
	public Result<DbxEntryPager, DBXErr> listFolder(String path, boolean recursive) {
		return DbxEntryPager.listFolder(this, path, recursive);
	}

	/**
	 * Searches raw after path, query results.
	 *
	 * @param path       The path in the user's Dropbox to search. Should probably be a folder. Null or "/" searches
	 *                   the root.
	 * @param query      The string to search for.
	 * @param start      For pagination purposes. Use the value of this parameter as the start cursor in the next call
	 *                   to
	 *                   {@link #searchQuery}.
	 * @param maxResults The maximum number of search results to return.
	 */
	public Result<JSONObject, DBXErr> searchQuery(String path, String query, int start, int maxResults) {
		if (path == null || path.equals("/")) {
			path = "";
		}
		final JSONObject params = new JSONObject();
		params.put("path", path);
		params.put("query", query);
		if (start != 0) {
			params.put("start", start);
		}

		params.put("max_results", maxResults);
		return DbxService.parseJSON(reqJson().setURL(new URLBuilder(BASE_URL).addPath("files", "search").removeSeparator
				())
				.setMethod(Method.POST)
				.setBody(HTTPBody.createFromJSON(params.toString())).prepare());
	}


	/**
	 * Searches after the query and returns a pager for the results.
	 *
	 * @param path       The path in the user's Dropbox to search. Should probably be a folder.
	 * @param query      The string to search for.
	 * @param start      For pagination purposes. Use the value of this parameter as the start cursor in the next call
	 *                   to
	 *                   {@link #searchQuery}.
	 * @param maxResults The maximum number of search results to return.
	 */
	public Result<DbxEntryPager, DBXErr> searchFor(String path, String query, int start, int maxResults) {
		return searchQuery(path, query, start, maxResults)
				.ifOk(jsonObject -> Result.ok(new DbxEntryPager(this, jsonObject, true)));
	}

	/**
	 * Returns the metadata for a file or folder.
	 */
	public Result<DbxEntry, DBXErr> getMetadata(String path, boolean includeMediaInfo) {
		final JSONObject params = new JSONObject();
		params.put("path", path);
		params.put("include_media_info", includeMediaInfo);
		return DbxService.parseJSON(
				reqJson().setURL(new URLBuilder(BASE_URL).addPath("files", "get_metadata").removeSeparator())
						.setBody(HTTPBody.createFromJSON(params.toString())).prepare()
		).ifOk(json -> {
			switch (DbxEntry.Tag.fromText(json.getString(".tag"))) {
				case File:
					return Result.ok(new DbxEntry.DbxFile(json));
				case Folder:
					return Result.ok(new DbxEntry.DbxFolder(DbxSession.this, json));
				default:
					throw new Panic("unkown type " + json.getString(".tag"));
			}
		});
	}


	/**
	 * Downloads a file from Dropbox.
	 *
	 * @param path     The path of the file to download.
	 * @param callback the consumer which will received the downloaded content. The response is only complete if the
	 *                 result contains a valid T,
	 */
	public <T> Result<T, DBXErr> download(String path, ExceptionalFunction<T, InputStream, IOException> callback) {
		final JSONObject params = new JSONObject();
		params.put("path", path);
		System.out.println(params);

		return DbxService.parseDownload(reqEmpty()
						.setURL(new URLBuilder(DOWN_URL).addPath("files", "download").removeSeparator())
						.putHeader(DBX_API_ARG, unicodeEscaped(params.toString()))
						.prepare(),
				callback);
	}

	/**
	 * {@link ThumbnailFormat} The format for thumbnails.
	 */
	public enum ThumbnailFormat {
		JPEG("jpeg"),
		PNG("png");

		private final String mId;

		ThumbnailFormat(String id) {
			mId = id;
		}

		/**
		 * Returns the atom string id (e.g. used in json)
		 */
		public String getId() {
			return mId;
		}
	}


	/**
	 * {@link ThumbnailSize} The size for the returned thumbnail.
	 */
	public enum ThumbnailSize {
		w32h32("w32h32", 32, 32),
		w64h64("w64h64", 64, 64),
		w128h128("w128h128", 128, 128),
		w640h480("w640h480", 640, 480),
		w1024h768("w1024h768", 1024, 768);

		private final String mId;
		private final int mWidth, mHeight;

		ThumbnailSize(String id, int width, int height) {
			mHeight = height;
			mId = id;
			mWidth = width;
		}

		/**
		 * Returns the atom string id (e.g. used in json)
		 */
		public String getId() {
			return mId;
		}

		public int getHeight() {
			return mHeight;
		}

		public int getWidth() {
			return mWidth;
		}

		public int getMaxQuadraticSize() {
			return Math.min(mWidth, mHeight);
		}

		/**
		 * Returns the smallest size which fits all the given bounds or null if no size is large enough.
		 */
		public static ThumbnailSize getFittingSize(int maxWidth, int maxHeight) {
			for (ThumbnailSize size : values()) {
				if (maxWidth <= size.getWidth() && maxHeight <= size.getHeight()) {
					return size;
				}
			}
			return null;
		}
	}


	/**
	 * Get a thumbnail for an image.
	 *
	 * @param path     The path to the image file you want to thumbnail.
	 * @param format   The format for the thumbnail image.
	 * @param size     The size for the thumbnail image.
	 * @param callback the consumer which will received the downloaded content. The response is only complete if the
	 *                 result contains a valid T,
	 */
	public <T> Result<T, DBXErr> getThumbnail(String path, ThumbnailFormat format, ThumbnailSize size,
			ExceptionalFunction<T, InputStream, IOException> callback) {
		final JSONObject params = new JSONObject();
		params.put("path", path);
		JSONObject tag = new JSONObject();
		tag.put(".tag", format.getId());
		params.put("format", tag);

		tag = new JSONObject();
		tag.put(".tag", size.getId());
		params.put("size", tag);
		System.out.println(params);

		return DbxService.parseDownload(reqEmpty()
						.setURL(new URLBuilder(DOWN_URL).addPath("files", "get_thumbnail").removeSeparator())
						.putHeader(DBX_API_ARG, unicodeEscaped(params.toString()))
						.prepare(),
				callback);

	}

	/**
	 * Escapes every char above '}' as a json unicode escape sequence.
	 */
	private static String unicodeEscaped(String arg) {
		char[] chars = arg.toCharArray();
		String result = "";
		for (char c : chars) {
			if (c <= 0x7D) {
				result += c;
			} else if (c < 0x10) {
				result += "\\u000" + Integer.toHexString(c);
			} else if (c < 0x100) {
				result += "\\u00" + Integer.toHexString(c);
			} else if (c < 0x1000) {
				result += "\\u0" + Integer.toHexString(c);
			} else {
				result += "\\u" + Integer.toHexString(c);
			}
		}

		return result;
	}
}
