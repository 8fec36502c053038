/*
 * Holds the string keys used to read a media entry's columns from the media store. The class has
 * only static final constants and no behaviour.
 */
package de.brilaro.ds.mediastore;

/**
 * Column names of the media store that make up a media entry.
 */
public class MediaEntryColumns {

    /**
     * Each value must match the store's column key exactly; changing one changes which column any
     * lookup using it reads.
     */
    public static final String ID = "_id";
    public static final String MEDIA_TYPE = "media_type";
    public static final String DATA = "_data";
    public static final String SIZE = "_size";
    public static final String DISPLAY_NAME = "_display_name";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String ORIENTATION = "orientation";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String BUCKET_NAME = "bucket_display_name";
    public static final String BUCKET_ID = "bucket_id";
    public static final String MODIFIED = "date_modified";
    public static final String TAKEN_AT = "datetaken";

}
