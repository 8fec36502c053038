package de.brilaro.ds.mediastore;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import std.Callable;
import std.Result;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRepresentatives;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;

import static de.brilaro.ds.mediastore.MediaEntryType.BUCKET;
import static de.brilaro.ds.mediastore.MediaEntryType.MEDIA;

/**
 * The MediaStore provides access to all or some specific media types from the media provider like images or video.
 * <pre>{@code
 * Result<Iterator<DTO>, MediaStoreError> result = mediaStore.getMediaEntryForId(new Id("mediastore",
 * "directory"), null, null);
 *
 * if (result.isOk()) {
 *     Iterator<DTO> iterator = result.get();
 *     while (iterator.hasNext()) {
 *         DTO dto = iterator.next();
 *         System.out.println("Value: " + dto);
 *     }
 * }
 *}</pre>
 */
public class MediaStore {
	/**
	 * Ids carry Base64 segments in this form so they stay on one line, unpadded and usable inside
	 * paths. Decoding in getIdHolder must use the same flags.
	 */
	public static final int BASE64_FLAGS = Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE;

	// media provider column names
	private static final String BUCKET_ID = "bucket_id";
	private static final String DATA = "_data";
	private static final String ID = "_id";
	private static final String BUCKET_DISPLAY_NAME = "bucket_display_name";
	private static final String DISPLAY_NAME = "_display_name";
	private static final String DATE_TAKEN = "datetaken";
	private static final String MEDIA_TYPE = "media_type";
	private static final String DATE_MODIFIED = "date_modified";
	private static final String SIZE = "_size";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String ORIENTATION = "orientation";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";

	/**
	 * The maximum representatives to return, default value is {@code 4}.
	 */
	public static int MAX_REPRESENTATIVES = 4;
	private Context context;
	private boolean legacyMode = true;

	public MediaStore(Context ctx) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// API 11 is the lowest level accepted; anything older fails at construction rather
			// than at query time.
			throw new RuntimeException("Android Version not supported, atleast 11 is required.");
		}
		// The application context is kept so the store never holds on to a short-lived Activity.
		this.context = ctx.getApplicationContext();
	}

	public ContentResolver getContentResolver() {
		return context.getContentResolver();
	}

	/**
	 * Queries a media entry by id. The entry must be a directory or a media type otherwise a
	 * {@link MediaStoreErrorType#InvalidId} is returned. A directory can contain aother directories or media files. A media file
	 * is an image or a video.
	 *
	 * @param id         the a valid id of a directory or media entry.
	 * @param projection the required data access objects to be returned. Use {@code null} to get all available.
	 * @param mediaTypes the filtering required media types to be returned. If set to {@code null} all supported will be returned.
	 * @return an iterator containing media entries represented by the projections, otherwise {@link MediaStoreError}.
	 */
	public Result<Iterator<DTO>, MediaStoreError> getMediaEntryForId(Id id, List<Class<? extends Field>> projection,
																																	 List<MediaType> mediaTypes) {
		// An empty or null filter means images and videos, not every media type.
		if (mediaTypes == null || mediaTypes.size() == 0) {
			mediaTypes = MediaType.imagesAndVideos();
		}

		// An id with no segments answers with a single synthetic directory entry for the data
		// source root, without querying the provider.
		if (id.getSegmentCount() == 0) {
			// an id without segments is the root directory of the data source
			List<DTO> singleEntry = new ArrayList<>(1);
			String dsId = id.getDataSourceId();
			singleEntry.add(
					DTOBuilder.define(dsId)
							.put(DTId.class, new DTId(Id.createEmpty(dsId)))
							.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory)).create());
			return Result.ok(DS.iteratorFrom(singleEntry));
		}

		Result<MediaStoreIdQueryHolder, MediaStoreError> idHolderResult = getIdHolder(id);
		if (!idHolderResult.isOk()) {
			return Result.err(idHolderResult.getErr());
		}

		MediaStoreIdQueryHolder idHolder = idHolderResult.get();

		if (projection == null || projection.size() == 0) {
			projection = allProjectionsForType(idHolder.type);
		}

		// build projection & selection
		List<String> rawProjection = new ArrayList<>();
		List<String> selectionArgs = new ArrayList<>();

		// selection based on the id type
		String selection = "";
		// BUCKET_ID and DATA are always requested first because the iterator builds ids and
		// parents from them whatever the projection is.
		rawProjection.add(BUCKET_ID);
		rawProjection.add(DATA);

		if (idHolder.type == BUCKET) {
			// The _id column is only needed for buckets when representatives are asked for, since
			// representatives are media ids inside the bucket.
			if (projection.contains(DTRepresentatives.class)) {
				rawProjection.add(ID);
			}

			if (!isLegacyMode()) {
				// In non-legacy mode the bucket prefix is stripped so only the raw provider bucket
				// id is compared.
				selectionArgs.add(idHolder.id.replace(BUCKET.getPrefix(), ""));
			} else {
				selectionArgs.add(idHolder.id);
			}
			// The trailing ") GROUP BY (" relies on the provider wrapping the selection in
			// parentheses, which yields one row per bucket. It also depends on getQuery opening a
			// bracket ahead of it.
			selection = BUCKET_ID + " like (?) ) GROUP BY (" + BUCKET_ID;
		} else if (idHolder.type == MEDIA) {
			rawProjection.add(ID);
			if (!isLegacyMode()) {
				selectionArgs.add(idHolder.id.replace(MEDIA.getPrefix(), ""));
				selection = ID + " like (?)";
			} else {
				// In legacy mode a decoded id containing a separator is a full file path, so it is
				// matched against _data directly.
				if (idHolder.id.contains(File.separator)) {
					selectionArgs.add(idHolder.id);
					selection = DATA + " like (?)";
				} else {
					// Otherwise the id has the form "bucketId_fileName", built by getIdHolder. The
					// part after the first '_' is matched as a path suffix, so "123_a.jpg" gives
					// args "123" and "%/a.jpg".
					int splitIndex = idHolder.id.indexOf('_');
					if (splitIndex < 0) {
						// A legacy media id with no path and no '_' cannot be split, so it throws
						// instead of returning an InvalidId error.
						throw new RuntimeException("Invalid id");
					}
					selectionArgs.add(idHolder.id.substring(0, splitIndex));
					selectionArgs.add("%" + File.separator + idHolder.id.substring(splitIndex + 1));
					selection = BUCKET_ID + " = ? AND " + DATA + " like (?)";
				}
			}
		}
		rawProjection.addAll(fieldsFromProjection(idHolder.type, projection));

		final String[] proj = rawProjection.toArray(new String[rawProjection.size()]);
		final String[] selectionArg = selectionArgs.toArray(new String[selectionArgs.size()]);

		// A SecurityException from the provider (missing storage permission) is mapped separately
		// from every other failure. This only applies if the iterator queries during construction.
		try {
			final String finalSelection = selection;
			final List<MediaType> finalMediaTypes = mediaTypes;
			MediaStoreIterator iteratorResult = new MediaStoreIterator(idHolder.type,
					new Callable<Cursor>() {
						@Override
						public Cursor call() {
							// get cursor based on selection, filter & seletion args
							return getContentResolver().query(getContentURI(), proj, getQuery(finalMediaTypes,
									finalSelection), selectionArg, "datetaken DESC");
						}
					}, projection,
					isLegacyMode());
			return Result.ok(iteratorResult);
		} catch (SecurityException e) {
			return Result.err(new MediaStoreError(MediaStoreErrorType.PermissionDenied));
		} catch (Throwable e) {
			return Result.err(new MediaStoreError(MediaStoreErrorType.NoCursor));
		}
	}

	/**
	 * Lists the rows of an arbitrary content uri as MEDIA entries with a fixed column set, with no
	 * media type filter or sort order.
	 */
	public Result<MediaStoreIterator, MediaStoreError> getMediaEntriesForContentUri(Uri contentUri) {
		try {
			List<String> projection = new ArrayList<>();

			projection.add(DATA);
			projection.add(ID);
			projection.add(BUCKET_ID);
			projection.add(BUCKET_DISPLAY_NAME);
			projection.add(DISPLAY_NAME);
			MediaStoreIterator iteratorResult = new MediaStoreIterator(MediaEntryType.MEDIA,
					new Callable<Cursor>() {
						@Override
						public Cursor call() {
							return getContentResolver().query(contentUri, projection.toArray(new String
											[projection.size()]),
									null, null, null);
						}
					}, allProjectionsForType(MEDIA), isLegacyMode());
			return Result.ok(iteratorResult);
		} catch (SecurityException e) {
			return Result.err(new MediaStoreError(MediaStoreErrorType.PermissionDenied));
		} catch (Throwable e) {
			return Result.err(new MediaStoreError(MediaStoreErrorType.NoCursor));
		}
	}


	/**
	 * Queries a directory of type {@link MediaEntryType#BUCKET} by parent and allows to sort by name or taken date.
	 *
	 * @param parent     the id of the parent bucket; an empty bucket id lists all buckets.
	 * @param projection the required data access objects to be returned. Use {@code null} to get all available.
	 * @param mediaTypes the filtering required media types to be returned. If set to {@code null} all supported will be returned.
	 * @param sortByName sort by bucket display name if true, otherwise by taken date.
	 * @param desc       sort descending if true, otherwise ascending.
	 * @return either an iterator of the results or an {@link MediaStoreError}.
	 */
	public Result<MediaStoreIterator, MediaStoreError> getMediaEntriesForParentId(Id parent,
																																							 List<Class<? extends Field>> projection,
																																							 List<MediaType> mediaTypes,
																																							 boolean sortByName, boolean desc) {
		if (mediaTypes == null || mediaTypes.size() == 0) {
			mediaTypes = MediaType.imagesAndVideos();
		}

		Result<MediaStoreIdQueryHolder, MediaStoreError> idHolderResult = getIdHolder(parent);
		if (!idHolderResult.isOk()) {
			return Result.err(idHolderResult.getErr());
		}

		MediaStoreIdQueryHolder idHolder = idHolderResult.get();
		if (MediaEntryType.BUCKET != idHolder.type) {
			// only buckets have children
			return Result.ok(new EmptyMediaStoreIterator());
		}

		// An empty bucket id is the virtual root, whose children are buckets; any other bucket's
		// children are media.
		boolean isRootBucket = idHolder.id == null || idHolder.id.length() == 0;

		MediaEntryType iteratorEntryType = isRootBucket ? MediaEntryType.BUCKET : MEDIA;

		List<String> rawProjection = new ArrayList<>();
		List<String> selectionArgs = new ArrayList<>();

		if (projection == null || projection.size() == 0) {
			projection = allProjectionsForType(iteratorEntryType);
		}

		String selection;

		rawProjection.add(BUCKET_ID);
		rawProjection.add(DATA);
		// DATE_TAKEN and, when sorting by name, BUCKET_DISPLAY_NAME are projected because
		// sortOrder below refers to them.
		rawProjection.add(DATE_TAKEN);
		if (sortByName) {
			rawProjection.add(BUCKET_DISPLAY_NAME);
		}

		if (isRootBucket) {
			// root: one entry per bucket
			if (projection.contains(DTRepresentatives.class)) {
				rawProjection.add(ID);
			}
			// "1" selects every row, and the group clause collapses the rows to one per bucket.
			// This uses the same parenthesis trick as in getMediaEntryForId.
			selection = "1) GROUP BY (" + BUCKET_ID;
		} else {
			rawProjection.add(ID);
			if (!isLegacyMode()) {
				selectionArgs.add(idHolder.id.replace(MediaEntryType.BUCKET.getPrefix(), ""));
			} else {
				selectionArgs.add(idHolder.id);
			}
			selection = BUCKET_ID + " like (?)";
		}

		rawProjection.addAll(fieldsFromProjection(iteratorEntryType, projection));

		final String[] proj = rawProjection.toArray(new String[rawProjection.size()]);
		final String[] selectionArg = selectionArgs.toArray(new String[selectionArgs.size()]);


		String sortType = sortByName ? BUCKET_DISPLAY_NAME : DATE_TAKEN;
		String sortDirection = desc ? " DESC" : " ASC";
		// The NOCASE collation also applies when sorting by the numeric date column; there it has
		// no effect on the order.
		final String sortOrder = sortType + " COLLATE NOCASE" + sortDirection;

		try {
			final String finalSelection = selection;
			final List<MediaType> finalMediaTypes = mediaTypes;
			MediaStoreIterator iteratorResult = new MediaStoreIterator(iteratorEntryType,
					() -> getContentResolver().query(getContentURI(), proj, getQuery(finalMediaTypes, finalSelection),
							selectionArg, sortOrder), projection, isLegacyMode());
			return Result.ok(iteratorResult);
		} catch (SecurityException e) {
			return Result.err(new MediaStoreError(MediaStoreErrorType.PermissionDenied));
		} catch (Throwable e) {
			return Result.err(new MediaStoreError(MediaStoreErrorType.NoCursor));
		}
	}

	/**
	 * Queries all media entries taken within the given year. The entries will be returned sorted by takenAt, latest first.
	 *
	 * @param year       the year to query.
	 * @param projection the required data access objects to be returned. Use {@code null} to get all available.
	 * @param mediaTypes the filtering required media types to be returned. If set to {@code null} all supported will be returned.
	 * @return a result on success or a MediaStoreError otherwise.
	 */
	public Result<MediaStoreIterator, MediaStoreError> getMediaEntriesForYear(int year,
																																						List<Class<? extends Field>> projection,
																																						List<MediaType> mediaTypes) {
		Calendar beginCalendar, endCalendar;
		beginCalendar = Calendar.getInstance();
		endCalendar = Calendar.getInstance();
		// Calendar months are zero-based, so 0..11 covers January through December. The default
		// time zone is used, and milliseconds are left at the current value.
		beginCalendar.set(year, 0, 1, 0, 0, 0);
		endCalendar.set(year, 11, 31, 23, 59, 59);
		return getMediaEntriesIntervalSortTakenAt(beginCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(),
				projection, mediaTypes, true);
	}

	/**
	 * Queries media entries between two given dates in milliseconds.
	 *
	 * @param beginInMillis start time filter
	 * @param endInMillis   end time filter
	 * @param projection    the required data access objects to be returned. Use {@code null} to get all available.
	 * @param mediaTypes    the filtering required media types to be returned. If set to {@code null} all supported will be returned.
	 * @param desc          The sort order is based on {@code DATE_TAKEN}, that the latest media first (true) or oldest media first.
	 * @return either an iterator of the results or an {@link MediaStoreError}.
	 */
	public Result<MediaStoreIterator, MediaStoreError> getMediaEntriesIntervalSortTakenAt(final long beginInMillis,
																																												final long endInMillis, List<Class<?
			extends Field>> projection, List<MediaType>
																																														mediaTypes, final boolean desc) {
		if (mediaTypes == null || mediaTypes.size() == 0) {
			mediaTypes = MediaType.imagesAndVideos();
		}

		List<String> rawProjection = new ArrayList<>();
		rawProjection.add(BUCKET_ID);
		rawProjection.add(ID);
		rawProjection.add(DATA);

		if (projection == null || projection.size() == 0) {
			projection = allProjectionsForType(MEDIA);
		}

		rawProjection.addAll(fieldsFromProjection(MEDIA, projection));
		final String[] proj = rawProjection.toArray(new String[rawProjection.size()]);
		final String[] selectionArg = new String[]{
				String.valueOf(beginInMillis),
				String.valueOf(endInMillis)
		};
		final String sort = desc ? DATE_TAKEN + " DESC" : DATE_TAKEN + " ASC";
		final List<MediaType> finalMediaTypes = mediaTypes;
		try {
			MediaStoreIterator iteratorResult = new MediaStoreIterator(MEDIA,
					new Callable<Cursor>() {
						@Override
						public Cursor call() {
							// The comparison is inclusive at both ends and uses milliseconds, the
							// same unit as the begin and end values passed in.
							String filter = DATE_TAKEN + " >= (?) AND " + DATE_TAKEN + " <= (?)";
							return getContentResolver().query(getContentURI(), proj, getQuery(finalMediaTypes,
									filter), selectionArg, sort);
						}
					}, projection, isLegacyMode());
			return Result.ok(iteratorResult);
		} catch (SecurityException e) {
			return Result.err(new MediaStoreError(MediaStoreErrorType.PermissionDenied));
		} catch (Throwable e) {
			return Result.err(new MediaStoreError(MediaStoreErrorType.NoCursor));
		}
	}

	/**
	 * Default field set for a type. MEDIA adds file, size, dimension and location fields; BUCKET
	 * adds file and representatives.
	 */
	private List<Class<? extends Field>> allProjectionsForType(MediaEntryType type) {
		List<Class<? extends Field>> projection = new ArrayList<>();
		projection.add(DTId.class);
		projection.add(DTParentId.class);
		projection.add(DTEntryType.class);
		projection.add(DTLastMod.class);
		projection.add(DTRevision.class);
		projection.add(DTTakenAt.class);
		if (type == MEDIA) {
			projection.add(DTLocalFile.class);
			projection.add(DTBlobSize.class);
			projection.add(DTPixelRotatedDimension.class);
			projection.add(DTLocation.class);
		} else if (type == BUCKET) {
			projection.add(DTLocalFile.class);
			projection.add(DTRepresentatives.class);
		}
		projection.add(DTDisplayName.class);
		return projection;
	}


	/**
	 * Maps field classes to provider columns. media_type is always included, and shared columns
	 * such as date_modified are added only once.
	 */
	private List<String> fieldsFromProjection(MediaEntryType type, List<Class<? extends Field>> projection) {
		List<String> rawProjection = new ArrayList<>();
		rawProjection.add(MEDIA_TYPE);
		for (Class<? extends Field> cls : projection) {
			if (cls == DTTakenAt.class) {
				if (!rawProjection.contains(DATE_TAKEN)) {
					rawProjection.add(DATE_TAKEN);
				}
				continue;
			}
			// For buckets no column is added here, because _data is already part of the base
			// projection.
			if (cls == DTLocalFile.class) {
				if (type == MEDIA) {
					rawProjection.add(DATA);
				}
				continue;
			}
			if (cls == DTDisplayName.class) {
				if (type == MEDIA && !rawProjection.contains(DATA)) {
					rawProjection.add(DATA);
				} else if (type == MediaEntryType.BUCKET && !rawProjection.contains(BUCKET_DISPLAY_NAME)) {
					rawProjection.add(BUCKET_DISPLAY_NAME);
				}
				continue;
			}
			if ((cls == DTLastMod.class || cls == DTRevision.class)) {
				if (rawProjection.contains(DATE_MODIFIED)) {
					continue;
				}
				rawProjection.add(DATE_MODIFIED);
				continue;
			}
			if (cls == DTBlobSize.class) {
				rawProjection.add(SIZE);
				continue;
			}
			if (cls == DTPixelRotatedDimension.class) {
				rawProjection.add(WIDTH);
				rawProjection.add(HEIGHT);
				rawProjection.add(ORIENTATION);
				continue;
			}
			if (cls == DTLocation.class) {
				rawProjection.add(LATITUDE);
				rawProjection.add(LONGITUDE);

				continue;
			}
		}
		return rawProjection;
	}

	private Uri getContentURI() {
		// The generic Files table on the external volume is queried, so media type filtering must
		// come from the selection.
		return android.provider.MediaStore.Files.getContentUri("external");
	}

	/**
	 * Builds "(t1 OR t2 ...) AND sub". The sub-selection is not bracketed, so it may contain an
	 * OR-free clause or the GROUP BY suffix.
	 */
	private String getQuery(List<MediaType> mediaTypes, String subSelection) {
		if (mediaTypes == null || mediaTypes.size() == 0) {
			mediaTypes = MediaType.valuesAsList();
		}
		StringBuilder query = new StringBuilder();
		query.append("(");
		int i = 0;
		int typeSize = mediaTypes.size();
		for (MediaType type : mediaTypes) {
			query.append(type.getQuery());
			// " OR " is written after every type except the last; i is advanced only when more
			// than one type is present.
			if (typeSize > 1 && (typeSize - 1) != i++) {
				query.append(" OR ");
			}
		}
		if (subSelection != null && subSelection.length() > 0) {
			query.append(") AND ");
			query.append(subSelection);
			query.append("");
		} else {
			query.append(")");
		}
		return query.toString();
	}

	/**
	 * In legacy mode ids consist of Base64 encoded bucket segments instead of prefixed media store ids.
	 *
	 * @return true if it is legacy mode
	 */
	public boolean isLegacyMode() {
		return legacyMode;
	}

	public void setLegacyMode(boolean legacyMode) {
		this.legacyMode = legacyMode;
	}

	private String getBucketId(String mediaId) {
		if (mediaId.contains(File.separator)) {
			// A legacy bucket given as a directory path becomes the lower-case path's
			// String.hashCode, the value used as the provider bucket id.
			return String.valueOf(mediaId.toLowerCase().hashCode());
		}
		return mediaId;
	}

	private Result<MediaStoreIdQueryHolder, MediaStoreError> getIdHolder(Id id) {
		if (id == null) {
			id = Id.createEmpty("mediastore");
		}
		MediaStoreIdQueryHolder idHolder = new MediaStoreIdQueryHolder();
		String subId = "";
		if (!isLegacyMode()) {
			idHolder.id = id.getLastSegment();
			// Operator precedence makes this read as: null, or (not bucket-prefixed and
			// non-empty). An empty segment is therefore treated as the root bucket.
			if (idHolder.id == null || !idHolder.id.startsWith(MediaEntryType.BUCKET.getPrefix()) && !(idHolder.id
					.length() == 0)) {
				if (idHolder.id == null || !idHolder.id.startsWith(MEDIA.getPrefix())) {
					return Result.err(new MediaStoreError(
							MediaStoreErrorType.InvalidId,
							"id: '" + idHolder.id + "'"));
				} else {
					idHolder.type = MEDIA;
				}
			} else {
				idHolder.type = BUCKET;
			}
		} else {
			int segCount = id.getSegmentCount();
			switch (segCount) {
				case 0:
				case 1:
					idHolder.type = BUCKET;
					idHolder.id = id.getLastSegment();
					break;
				case 2:
					// media
					idHolder.type = MEDIA;
					// With exactly two segments this is index 0, the encoded bucket; the last
					// segment is the file name.
					int penIndex = segCount - 2;
					idHolder.id = id.getSegment(penIndex);
					subId = id.getLastSegment();
					break;
				default:
					return Result.err(new MediaStoreError(
							MediaStoreErrorType.InvalidId,
							"id: '" + idHolder.id + "'"));
			}
			if (idHolder.id != null && idHolder.id.length() > 0) {
				try {
					// Both Base64 and decoding failures end in InvalidId. The message shows the
					// still-encoded segment because the assignment never happens.
					idHolder.id = new String(Base64.decode(idHolder.id, BASE64_FLAGS), "UTF-8");
					if (subId != null && subId.length() > 0) {
						// media entry inside a bucket
						if (idHolder.id.contains(File.separator)) {
							// When the decoded bucket is a path, the media id becomes a full path;
							// otherwise it becomes "bucketId_fileName" for the split in
							// getMediaEntryForId.
							idHolder.id = idHolder.id + File.separator + subId;
						} else {
							idHolder.id = idHolder.id + "_" + subId;
						}
					} else {
						// bucket
						idHolder.id = getBucketId(idHolder.id);
					}
				} catch (IllegalArgumentException e) {
					return Result.err(new MediaStoreError(
							MediaStoreErrorType.InvalidId,
							"id: '" + idHolder.id + "'"));
				} catch (UnsupportedEncodingException e) {
					// impossible scenario, every device/android version supports utf8
					throw new RuntimeException("utf-8 is always supported", e);
				}
			}
		}
		return Result.ok(idHolder);
	}
}
