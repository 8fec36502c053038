/*
 * Declares how to load a JPEG file's EXIF metadata, read and edit a few tags, set GPS position and
 * orientation, and write the edited metadata into a file. The string constants are EXIF tag names,
 * the form used as keys in getTagList's map, and the short constants are orientation tag values.
 * In MetaDataExif, getters return null and setters do nothing until readMetaData has succeeded.
 */
package de.brilaro.metadata.exif;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public interface IMetaDataExif {
	public static final String TAG_DATETIME = "DateTime";
	public static final String TAG_PROCESSING_SOFTWARE = "ProcessingSoftware";

	public static final String TAG_ORIENTATION = "Orientation";

	public static final String TAG_GPS_LATITUDE = "GPSLatitude";
	public static final String TAG_GPS_LATITUDE_REF = "GPSLatitudeRef";
	public static final String TAG_GPS_LONGITUDE = "GPSLongitude";
	public static final String TAG_GPS_LONGITUDE_REF = "GPSLongitudeRef";
	public static final String TAG_GPS_ALTITUDE = "GPSAltitude";
	public static final String TAG_GPS_ALTITUDE_REF = "GPSAltitudeRef";
	public static final String TAG_GPS_TIMESTAMP = "GPSTimeStamp";
	public static final String TAG_GPS_DATESTAMP = "GPSDateStamp";
	public static final String TAG_GPS_PROCESSING_METHOD = "GPSProcessingMethod";
	public static final String TAG_MAKE = "Make";
	public static final String TAG_MODEL = "Model";
	public static final String TAG_APERTURE = "FNumber";
	public static final String TAG_FLASH = "Flash";

	/**
	 * These values equal the ordinals of the Orientation enum below; for example ROTATE_90_CW is
	 * 6, as is ROTATED_90's ordinal.
	 */
	public static final short ORIENTATION_VALUE_HORIZONTAL_NORMAL = 1;
	public static final short ORIENTATION_VALUE_MIRROR_HORIZONTAL = 2;
	public static final short ORIENTATION_VALUE_ROTATE_180 = 3;
	public static final short ORIENTATION_VALUE_MIRROR_VERTICAL = 4;
	public static final short ORIENTATION_VALUE_MIRROR_HORIZONTAL_AND_ROTATE_270_CW = 5;
	public static final short ORIENTATION_VALUE_ROTATE_90_CW = 6;
	public static final short ORIENTATION_VALUE_MIRROR_HORIZONTAL_AND_ROTATE_90_CW = 7;
	public static final short ORIENTATION_VALUE_ROTATE_270_CW = 8;

	public static final String TAG_WHITE_BALANCE = "WhiteBalance";
	public static final String TAG_ISO = "ISOSpeedRatings";
	public static final String TAG_EXPOSURE_TIME = "ExposureTime";
	public static final String TAG_FOCAL_LENGTH = "FocalLength";
	public static final String TAG_SOFTWARE = "Software";
	public static final String TAG_IMAGE_WIDTH = "ImageWidth";
	public static final String TAG_IMAGE_LENGTH = "ImageLength";

	public void removeOrientation(String whiteBalance);

	/**
	 * Only these tags can go through getTagName, getTagValue and setTagValue; MetaDataExif maps
	 * each one to a commons-imaging tag.
	 */
	public enum ExifConstants {
		EXIF_TAG_SOFTWARE,
		EXIF_TAG_ORIENTATION,
		EXIF_IMAGE_WIDTH,
		EXIF_IMAGE_LENGTH
	}

	/**
	 * MetaDataExif writes a constant's ordinal as the tag value, so the order must stay as it is:
	 * ROTATED_90 sits at ordinal 6 and is written as 6, and UNDEFINED writes 0.
	 */
	public enum Orientation {
		UNDEFINED, // 0
		NORMAL, // 1
		FLIPPED_HORIZONTAL, // 2 // left-right mirror
		ROTATED_180, // 3
		FLIPPED_VERTICAL, // 4 // upside down mirror
		TRANSPOSED, // 5 // flipped about top-left <--> bottom-right axis
		ROTATED_90, // 6 // rotate 90 cw to right it
		TRANSVERSED, // 7 // flipped about top-right <--> bottom-left axis
		ROTATED_270, // 8 // rotate 270 to right it
	}

	/**
	 * Returns false when the file is null or cannot be parsed; MetaDataExif also returns true for
	 * a file without EXIF and starts from an empty tag set then.
	 */
	public abstract boolean readMetaData(File imgFile);

	public abstract HashMap<String, String> getTagList();

	/**
	 * With skipLong set, MetaDataExif leaves out the DateTimeDigitized and MakerNote fields; the
	 * no-argument form passes true.
	 */
	public abstract HashMap<String, String> getTagList(boolean skipLong);

	public abstract String getTagName(ExifConstants exifConst);

	public abstract String getTagValue(ExifConstants exifConst);

	/**
	 * MetaDataExif ignores the value unless the tag is stored as ASCII text; the Short overload
	 * likewise needs a short tag.
	 */
	public abstract void setTagValue(ExifConstants exifConst, String value);

	public abstract void setTagValue(ExifConstants exifConst, Short value);

	public abstract boolean setGPS(double latitude, double longitude);

	public abstract boolean setGPS(double latitude, double longitude, double altitude, boolean aboveSeaLevel);

	/**
	 * MetaDataExif copies the image data from source and writes it, with the current tags, to
	 * destination; the two-argument form uses lossy mode.
	 */
	public abstract boolean saveMetadata(File source, File destination, boolean lossy) throws FileNotFoundException;

	public abstract boolean saveMetadata(File source, File dst) throws FileNotFoundException;

	public abstract void setOrientation(de.brilaro.metadata.exif.IMetaDataExif.Orientation orientation);
}
