/*
 * Fixed, ordered set of EXIF tags for the photo detail view. The array stays private, and
 * getWhiteList hands out a fresh ArrayList on every call. A caller may therefore sort or remove
 * tags without changing what the next caller gets.
 */
package de.brilaro.cewe.applib.core.ui.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.brilaro.android.views.exif.ExifTags;

/**
 * The photo details (EXIF tags) shown to the user, in display order.
 */
public final class ExifWhiteList {
	private static final ExifTags[] SHOWN = {
			ExifTags.DateTimeOriginal, ExifTags.ImageWidth, ExifTags.Orientation, ExifTags.Make, ExifTags.Model,
			ExifTags.FocalLength, ExifTags.ExposureTime, ExifTags.ApertureValue, ExifTags.ISOSpeedRatings,
			ExifTags.Flash, ExifTags.GPSLatitude, ExifTags.GPSLongitude, ExifTags.FileSize, ExifTags.ColorProfile
	};

	/**
	 * Private so the class is never instantiated and only serves its static method.
	 */
	private ExifWhiteList() {
	}

	/**
	 * @return a new, changeable list of the tags
	 */
	public static List<ExifTags> getWhiteList() {
		return new ArrayList<>(Arrays.asList(SHOWN));
	}
}
