/*
 * Lists the metadata tags callers can pass as a filter to AdapterExifData.loadData. Each tag pairs
 * the raw key looked up in the metadata map with a label string resource, and the filter's order
 * sets the order of the shown rows.
 */
package de.brilaro.android.views.exif;

import de.brilaro.android.views.R;

public enum ExifTags {
    DateTimeOriginal("DateTimeOriginal", R.string.exif_tag_datetaken), ImageWidth("ImageWidth",
                    R.string.exif_tag_width), Orientation("Orientation", R.string.exif_tag_orientation), Make("Make",
                    R.string.exif_tag_make), Model("Model", R.string.exif_tag_model), FocalLength("FocalLength",
                    R.string.exif_tag_focallength), ShutterSpeedValue("ShutterSpeedValue",
                    R.string.exif_tag_shutterspeed), ISOSpeedRatings("ISOSpeedRatings", R.string.exif_tag_iso), Flash(
                    "Flash", R.string.exif_tag_flash), ApertureValue("ApertureValue", R.string.exif_tag_aperture), ExposureTime(
                    "ExposureTime", R.string.exif_tag_exposure), Software("Software", R.string.exif_tag_software), Copyright(
                    "Copyright", R.string.exif_tag_copyright), GPSLatitude("GPSLatitude", R.string.exif_tag_gpslatitude), GPSLongitude(
                    "GPSLongitude", R.string.exif_tag_gpslongitude), GPSAltitude("GPSAltitude",
                    R.string.exif_tag_altitude), FileSize("FileSize", R.string.exif_tag_filesize), ColorProfile("ColorProfile", R.string.exif_tag_color_profile);

    /**
     * Raw key, matched exactly: a filter holding ImageWidth does not pick up an ExifImageWidth
     * entry.
     */
    private String tagName;
    /**
     * Label resource. In the adapter only ColorProfile's is read; other labels come from its own
     * key mapping.
     */
    private int resId;

    private ExifTags(String tagName, int tagResId) {
        this.tagName = tagName;
        this.resId = tagResId;
    }

    public String getTagName() {
        return tagName;
    }

    public int getResId() {
        return resId;
    }
}
