/*
 * Reads, edits and writes JPEG EXIF metadata with commons-imaging. readMetaData fills two fields:
 * the metadata as read, which answers getTagName, getTagValue and getTagList, and an editable
 * output set, which the setters, setGPS, setOrientation and removeThumb change and saveMetadata
 * writes. Lookups therefore show the file as it was read, not edits made since. Both fields are
 * cleared at the start of each readMetaData, so one instance can handle several files in turn.
 */
package de.brilaro.metadata.exif;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoAscii;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoShort;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaDataExif implements IMetaDataExif {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "MetaDataExif";
	final Logger logger = LoggerFactory.getLogger(MetaDataExif.class);

	/**
	 * Static and shared by all instances; translateTag reads it, and a constant missing here
	 * yields null, which makes getters return null and setters do nothing.
	 */
	private static HashMap<ExifConstants, TagInfo> tagTranslateMap = new HashMap<ExifConstants, TagInfo>();

	static {
		tagTranslateMap.put(ExifConstants.EXIF_TAG_SOFTWARE, ExifTagConstants.EXIF_TAG_SOFTWARE);
		tagTranslateMap.put(ExifConstants.EXIF_TAG_ORIENTATION, TiffTagConstants.TIFF_TAG_ORIENTATION);
		tagTranslateMap.put(ExifConstants.EXIF_IMAGE_LENGTH, ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH);
		tagTranslateMap.put(ExifConstants.EXIF_IMAGE_WIDTH, ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH);
	}

	/**
	 * Null unless the last file read was a JPEG; only the lookup methods read it.
	 */
	private JpegImageMetadata mJpegaMetadata = null;
	/**
	 * After a successful readMetaData this is never null, since an empty set is made when the file
	 * has no EXIF.
	 */
	private TiffOutputSet mExifSet = null;

	public MetaDataExif() {
	}

	/**
	 * Drops the directories of types 1 and 2 from the output set if they exist; a failed removal
	 * is logged and the next one is still tried.
	 */
	public void removeThumb() {
		if(mExifSet != null) {

			TiffOutputDirectory dir = mExifSet.findDirectory(1);

			if(dir != null) {
				try {
					removeDirectory(dir);
					Log.d(LOG_TAG, "removing");
				} catch (ImageWriteException e) {						
					logger.error(e.getMessage());
					Log.d(LOG_TAG, "dir not found");

				}
			}
			// This lookup runs on the set that the first removal rebuilt, which still holds every
			// other directory object.
			dir = mExifSet.findDirectory(2);

			if(dir != null) {
				try {
					removeDirectory(dir);
					Log.d(LOG_TAG, "removing");
				} catch (ImageWriteException e) {						
					logger.error(e.getMessage());
					Log.d(LOG_TAG, "dir not found");
				}
			}
		}
	}

	/**
	 * Drops a directory from the output set; commons-imaging has no call for it, so the set is
	 * rebuilt from the other directories.
	 */
	private void removeDirectory(TiffOutputDirectory dir) throws ImageWriteException {
		// The byte order is copied so the rebuilt set writes its values in the same encoding as
		// before.
		TiffOutputSet set = new TiffOutputSet(mExifSet.byteOrder);
		for (TiffOutputDirectory d : mExifSet.getDirectories()) {
			// Compared by identity: dir came from this set's own findDirectory, so only that one
			// object is left out.
			if (d != dir) {
				set.addDirectory(d);
			}
		}
		mExifSet = set;
	}

	private void removeTag(TagInfo tagInfo) {
		if(tagInfo == null || mExifSet == null)
			return;

		// Uses the same directory choice as the setters, so a field is removed from where
		// setTagValue would have put it.
		TiffOutputDirectory dir = getExifDirectory(tagInfo);
		dir.removeField(tagInfo);
	}

	public void removeOrientation(String whiteBalance) {
		Log.d(LOG_TAG, "norotNative call");
	}

	public boolean readMetaData(File imgFile) {

		// Cleared first so that a failed read leaves no tags from a previously read file.
		mExifSet = null;
		mJpegaMetadata = null;

		/*
		 * Trying to read metadata with the apache library
		 */

		if (imgFile == null)
			return false;
		try {
			ImageMetadata imgMetadata = Imaging.getMetadata(imgFile);
			if (imgMetadata instanceof JpegImageMetadata) {
				mJpegaMetadata = (JpegImageMetadata) imgMetadata;
				if (mJpegaMetadata != null) {
					if (mJpegaMetadata.getExif() != null) {
						// getOutputSet turns the read EXIF into a writable set; it can throw
						// ImageWriteException, caught below.
						mExifSet = mJpegaMetadata.getExif().getOutputSet();
					}
				}
			}
			// Also reached for files that are not JPEG, so editing and saving still have a set to
			// work on.
			if (mExifSet == null) {
				// Create new one
				mExifSet = new TiffOutputSet();
			}
			return true;
		} catch (ImageReadException e) {
			logger.error(e.getMessage());
		} catch (IOException e) {
			logger.error(e.getMessage());
		} catch (ImageWriteException e) {
			logger.error(e.getMessage());
		}

		return false;
	}	

	public String getTagName(ExifConstants exifConst) {
		TagInfo tagInfo = translateTag(exifConst);
		if (tagInfo != null && mJpegaMetadata  != null) {

			// Searches the metadata as read, so a value set by setTagValue since then is not seen.
			TiffField tField = mJpegaMetadata.findEXIFValue(tagInfo);
			if (tField != null) {
				return tField.getTagName();
			}
		}
		return null;
	}

	public String getTagValue(ExifConstants exifConst) {

		TagInfo tagInfo = translateTag(exifConst);

		if (tagInfo != null && mJpegaMetadata  != null) {

			TiffField tField = mJpegaMetadata.findEXIFValue(tagInfo);
			if (tField != null) {

				return tField.getValueDescription();
			}
		}
		return null;
	}

	public void setTagValue(ExifConstants exifConst, String value) {

		TagInfo tagInfo = translateTag(exifConst);

		// A tag of another type clears value, which turns the call into a silent no-op, as does a
		// call before readMetaData.
		if (!(tagInfo instanceof TagInfoAscii)) {
			value = null;
		}
		if (tagInfo != null && mExifSet != null && value != null) {
			try {
				TiffOutputDirectory dir = getExifDirectory(tagInfo);

				// Removing first leaves a single field for the tag instead of adding a second one.
				dir.removeField(tagInfo);
				dir.add((TagInfoAscii) (tagInfo), value);
			} catch (ImageWriteException e) {
				logger.error(e.getMessage());
			}
		}
	}

	public void setTagValue(ExifConstants exifConst, Short value) {

		TagInfo tagInfo = translateTag(exifConst);

		// Same rule as the String overload: only a short tag accepts the value; setOrientation
		// writes through here.
		if (!(tagInfo instanceof TagInfoShort)) {
			value = null;
		}
		if (tagInfo != null && mExifSet != null && value != null) {
			try {
				TiffOutputDirectory dir = getExifDirectory(tagInfo);

				dir.removeField(tagInfo);
				dir.add((TagInfoShort) (tagInfo), value);
			} catch (ImageWriteException e) {
				logger.error(e.getMessage());
			}
		}
	}
	
	
	/**
	 * Returns false before readMetaData has run or when the library rejects the values.
	 */
	public boolean setGPS(double latitude, double longitude) {
		if (mExifSet != null) {
			try {
				mExifSet.setGPSInDegrees(latitude, longitude);
				return true;
			} catch (ImageWriteException e) {
				logger.error(e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Writes altitude and its reference first, then delegates latitude and longitude; if mExifSet
	 * is null the altitude step is skipped and the delegate returns false.
	 */
	public boolean setGPS(double latitude, double longitude, double altitude, boolean aboveSeaLevel) {

		if (mExifSet != null) {
			try {
				TiffOutputDirectory gpsDir = mExifSet.getOrCreateGPSDirectory();
				gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE);
				// RationalNumber.valueOf turns the double into a fraction, so the stored altitude
				// can be an approximation.
				gpsDir.add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE, RationalNumber.valueOf(altitude));
				gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF);
				if (aboveSeaLevel) {
					// EXIF stores the altitude reference as 0 for above and 1 for below sea level.
					gpsDir.add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF, (byte)0);
				}else{
					gpsDir.add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF,  (byte)1);
				}
			} catch (ImageWriteException e) {
				logger.error(e.getMessage());
				return false;
			}
		}

		return setGPS(latitude, longitude);

	}

	public void setOrientation(Orientation orientation) {
		Log.d(LOG_TAG, "setOrientation "+orientation.toString()+" - ordinal: "+orientation.ordinal()+" short: "+(short)orientation.ordinal());
		// The ordinal is the tag value: ROTATED_270 has ordinal 8 and is stored as 8.
		setTagValue(ExifConstants.EXIF_TAG_ORIENTATION, (short)orientation.ordinal());
	}

	public boolean saveMetadata(File source, File destination) throws FileNotFoundException {
		return saveMetadata(source, destination, true);
	}

	public boolean saveMetadata(File source, File destination, boolean lossy) throws FileNotFoundException {

		if (source == null || destination == null) {
			logger.error("Source and/or destination are null.");
			return false;
		}
		File dst;
		// Source and destination are the same file, so the output goes to a temporary file in the
		// destination's directory and replaces the original afterwards.
		if (source.getAbsolutePath().equals(destination.getAbsolutePath())) {
			// read from source to a temporary file, rename the temp to
			// destination
			try {
				// The directory is the path up to the last separator, so "/x/img.jpg" gives "/x".
				String path = destination.getAbsolutePath().substring(0, destination.getAbsolutePath().lastIndexOf(File.separator));
				// The suffix has no dot, so the temporary name ends in "jpg" right after the
				// random part.
				dst = File.createTempFile("exif", "jpg", new File(path));
			} catch (IOException e1) {
				logger.error(e1.getMessage());
				return false;
			}
		}else{
			dst = destination;
		}
		// A destination that cannot be opened throws FileNotFoundException to the caller instead
		// of returning false.
		OutputStream os = new FileOutputStream(dst);
		OutputStream osb = new BufferedOutputStream(os);


		try {
			if (lossy) {
				new ExifRewriter().updateExifMetadataLossy(source, osb, mExifSet);
			}else{
				new ExifRewriter().updateExifMetadataLossless(source, osb, mExifSet);
			}
			// True only in the temporary-file case: the original is deleted and the temporary file
			// takes its name.
			if (!dst.getAbsolutePath().equals(destination.getAbsolutePath())) {
				String path = destination.getAbsolutePath();
				destination.delete();
				dst.renameTo(new File(path));
			}
			return true;
		} catch (ImageReadException e) {
			logger.error(e.getMessage());
		} catch (IOException e) {
			logger.error(e.getMessage());
		} catch (ImageWriteException e) {
			logger.error(e.getMessage());
		}

		return false;

	}

	public HashMap<String, String> getTagList() {
		return getTagList(true);
	}

	/**
	 * Builds a map from tag name to value description over all fields of the read EXIF; it is
	 * empty when nothing was read or the file had no EXIF.
	 */
	public HashMap<String, String> getTagList(boolean skipLong) {
		HashMap<String, String> res = new HashMap<String, String>();

		if (mJpegaMetadata != null && mJpegaMetadata.getExif() != null) {
			List<TiffField> l = mJpegaMetadata.getExif().getAllFields();
			String tagName;
			String value;
			for (TiffField f : l) {
				tagName = f.getTagName();
				value = f.getValueDescription();

				if (skipLong&&(tagName.equals("DateTimeDigitized")||tagName.equals("MakerNote"))) {
					continue;
				}
				// Only the part before the first comma is kept, so "AB, C1" becomes "AB" and a
				// value without a comma stays whole.
				if (tagName.equals(IMetaDataExif.TAG_MAKE)||tagName.equals(IMetaDataExif.TAG_MODEL)) {
					// truncate first if the value looks like: Make, Gen1 or Model, Apple iPhone 5s

					value = value.split(",",2)[0];
				}
 
				// Fields with the same tag name in different directories share a key, so the one
				// met last wins.
				res.put(tagName, value);
			}
		}

		return res;
	}

	/**
	 * Logs and returns null for a constant that has no mapping.
	 */
	private TagInfo translateTag(ExifConstants exifConst) {
		TagInfo tagInfo = tagTranslateMap.get(exifConst);
		if (tagInfo == null) {
			logger.error("Unknown Tag: " + exifConst.toString());
		}
		return tagInfo;
	}

	private TiffOutputDirectory getExifDirectory(TagInfo tagInfo) {
		// Software and orientation go into the root directory, image width and length into the
		// EXIF subdirectory, and any other tag into the root; null comes back only when the
		// library throws.
		if (tagInfo == ExifTagConstants.EXIF_TAG_SOFTWARE || tagInfo == TiffTagConstants.TIFF_TAG_ORIENTATION) {
			try {
				return mExifSet.getOrCreateRootDirectory();
			} catch (ImageWriteException e) {
				logger.error(e.getMessage());
			}
		} else if (tagInfo == ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH || tagInfo == ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH) {
			try {
				return mExifSet.getOrCreateExifDirectory();
			} catch (ImageWriteException e) {
				logger.error(e.getMessage());
			}
		} else {
			try {
				return mExifSet.getOrCreateRootDirectory();
			} catch (ImageWriteException e) {
				logger.error(e.getMessage());
			}
		}
		return null;
	}
}
