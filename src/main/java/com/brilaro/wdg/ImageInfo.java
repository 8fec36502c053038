package com.brilaro.wdg;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nullable;

import std.Optional;

/**
 * ImageInfo holds important information about an image that describes scaling, Metatags and rotation settings.
 */
public class ImageInfo {
    public static final String JSON_FNAME = "imageInfo";
    /**
     * Stored as found in the file. rotatedSize is derived from it once at construction.
     */
    private final Dimension size;
    private final Dimension rotatedSize;
    private final ImageOrientation orientation;
    private final MetaTags.IExifRead exifRead;

    /**
     * Constructs an ImageInfo with size, orientation and optional exif data.
     *
     * @param size
     *            Size must not be null.
     * @param orientation
     *            Orientation must not be null.
     * @param exifRead
     *            May be null.
     */
    public ImageInfo(Dimension size, ImageOrientation orientation, @Nullable MetaTags.IExifRead exifRead) {
        this.size = size;
        this.orientation = orientation; // should never be null
        // Validated after the assignment. On null, construction fails before rotate is called, so
        // the field values do not matter.
        if (size == null || orientation == null) {
            throw new IllegalArgumentException();
        }
        // For example, 4000x3000 with a 90° orientation is expected to give 3000x4000, as
        // getRotatedSize describes.
        rotatedSize = orientation.rotate(size);
        this.exifRead = exifRead; // may be null
    }

    /**
     * See {@link ImageInfo#ImageInfo(Dimension, ImageOrientation, MetaTags.IExifRead)}.
     */
    public ImageInfo(Dimension size, ImageOrientation orientation) {
        this.size = size;
        this.orientation = orientation;

        if (size == null || orientation == null) {
            throw new IllegalArgumentException();
        }
        rotatedSize = orientation.rotate(size);
        exifRead = null; // no exif read available
    }

    /**
     * Constructs an ImageInfo with the default orientation and no exif data.
     *
     * @param size
     *            Size must not be null.
     */
    public ImageInfo(Dimension size) {
        if (size == null) {
            throw new IllegalArgumentException();
        }
        this.size = size;
        // The default top-left orientation means no rotation, so both sizes are equal.
        rotatedSize = size;
        orientation = ImageOrientation.TopLeftSide;
        exifRead = null; // no exif read available
    }

    /**
     * x and y are width and height in pixels.
     */
    public ImageInfo(int x, int y) {
        this(new Dimension(x, y));
    }

    /**
     * Returns the image dimensions as used in file, at least for JPEGs. To get the size reflecting the actual
     * orientation, use {@link ImageInfo#getRotatedSize()}.
     *
     * @return the unrotated size.
     */
    @Deprecated
    public Dimension getSize() {
        return size;
    }

    public ImageOrientation getOrientation() {
        return orientation;
    }

    /**
     * Returns the size as rotated by the known exif orientation. Which means if the orientation is rotated by 90/270
     * degree, the size is also exchanged.
     *
     * @return the dimension with exchanged sizes, if rotated.
     */
    public Dimension getRotatedSize() {
        return rotatedSize;
    }

    /**
     * Returns the size as specified in the file.
     *
     * @return the dimension with the exact file sizes.
     */
    public Dimension getUnrotatedSize() {
        return size;
    }

    /**
     * May be null.
     */
    @Nullable
    public MetaTags.IExifRead getExif() {
        return exifRead;
    }

    /**
     * Writes the image information along with the cached size. It should be no reason, to parse or decode any bitmap,
     * if the size or orientation is needed beforehand.
     */
    public void toJson(JSONObject json) {
        JSONObject imageInfoJson = new JSONObject();
        // Attaches the nested object under "imageInfo" before it is filled. The JSON object is put
        // into json by reference and filled afterwards.
        json.put(JSON_FNAME, imageInfoJson);

        JSONObject sizeJson = new JSONObject();
        sizeJson.put("w", size.getWidth());
        sizeJson.put("h", size.getHeight());

        imageInfoJson.put("size", sizeJson);
        // Stored as the numeric EXIF orientation, which fromJson reads back through
        // ImageOrientation.fromExif.
        imageInfoJson.put("orientation", orientation.getEXIFOrientationValue());

        if (exifRead != null) {
            // Exif fields are written into the same nested object as size and orientation, which
            // is why fromJson reads them back from it.
            new MetaTags.TypedExif(exifRead).toJson(imageInfoJson);
        }
    }

    /**
     * Deserialises the ImageInfo. The exif part is included, if available.
     */
    public static Optional<ImageInfo> fromJson(JSONObject json) {
        // A missing "imageInfo" key gives none. A present but malformed object makes the
        // getJSONObject and getInt calls fail instead.
        JSONObject imageInfoJson = json.optJSONObject(JSON_FNAME);
        if (imageInfoJson == null) {
            return Optional.none();

        }
        Dimension size = new Dimension(imageInfoJson.getJSONObject("size").getInt("w"), imageInfoJson.getJSONObject("size").getInt("h"));
        ImageOrientation orientation = ImageOrientation.fromExif(imageInfoJson.getInt("orientation"));

        Optional<MetaTags.Exif> opt = MetaTags.TypedExif.fromJson(imageInfoJson);
        return Optional.some(new ImageInfo(size, orientation,opt.isPresent() ? opt.get() : null));
    }

    @Override
    public String toString() {
        return "ImageInfo [size=" + size + ", orientation=" + orientation + ", rotatedSize=" + rotatedSize + "]";
    }

}
