/*
 * Reads the EXIF/TIFF fields of an image with Apache Commons Imaging and keeps them as a
 * name-to-text map plus the parsed TiffImageMetadata. It also writes selected fields back into
 * JPEG files. loadFromStream buffers the whole stream and hands the bytes to load, which never
 * throws and gives an empty set on unreadable data. toExifRead turns the text map into the typed
 * Exif, and Exif.toMap produces the same keys; this is what lets TypedExif store values as JSON
 * and rebuild them through a MetaTags that has no metadata. Every write reads the target's
 * existing output set with readOutputSet, changes fields in it, then rewrites the file with
 * writeOutputSet.
 */
package com.brilaro.wdg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.slf4j.LoggerFactory;

import de.brilaro.core.json.JSONObject;
import std.Optional;

/**
 * The meta data tags (EXIF) of an image file, by tag name ("Orientation", "DateTimeOriginal", "Make", ...).
 */
public class MetaTags {
    /**
     * The date formats found in EXIF date tags, the EXIF standard first.
     */
    public static final String[] DATE_FORMATS = {"yyyy:MM:dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy:MM:dd", "yyyy-MM-dd"};

    /**
     * Tag name to text, in the order load met the fields; when two directories hold the same tag
     * name, the later value replaces the earlier one but keeps the first position.
     */
    private final Map<String, String> mEntries;
    /**
     * The parsed metadata the map came from; null when the data had none or when the tags were
     * built from a plain map, in which case transferTags has nothing to copy.
     */
    @Nullable
    private final TiffImageMetadata mExif;

    private MetaTags(Map<String, String> entries, @Nullable TiffImageMetadata exif) {
        mEntries = entries;
        mExif = exif;
    }

    /**
     * All tags as name and textual value.
     */
    public Map<String, String> getEntries() {
        // A read-only view over the live map, not a copy.
        return Collections.unmodifiableMap(mEntries);
    }

    /**
     * The textual value of a tag, or null.
     */
    @Nullable
    public String get(String tagName) {
        return mEntries.get(tagName);
    }

    /**
     * Reads the tags of an image; data without (readable) tags gives no entries.
     */
    public static MetaTags loadFromStream(InputStream in) {
        try {
            // Imaging.getMetadata is given a byte array, so the whole stream is first buffered in
            // 16 KiB reads; the stream is left open for the caller. Only read errors reach the
            // catch, since load never throws.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int r;
            while ((r = in.read(buf)) != -1) {
                bout.write(buf, 0, r);
            }
            return load(bout.toByteArray());
        } catch (IOException e) {
            LoggerFactory.getLogger(MetaTags.class).warn("cannot read meta tags", e);
            return new MetaTags(new LinkedHashMap<>(), null);
        }
    }

    public static MetaTags loadFromFile(String path) {
        // try-with-resources closes the file; the catch covers opening and closing, because read
        // errors are already handled inside loadFromStream.
        try (InputStream in = new FileInputStream(path)) {
            return loadFromStream(in);
        } catch (IOException e) {
            LoggerFactory.getLogger(MetaTags.class).warn("cannot read meta tags of {}", path, e);
            return new MetaTags(new LinkedHashMap<>(), null);
        }
    }

    private static MetaTags load(byte[] data) {
        Map<String, String> entries = new LinkedHashMap<>();
        TiffImageMetadata exif = null;
        try {
            // JPEG metadata wraps its EXIF as TIFF metadata, and a TIFF file's metadata is TIFF
            // metadata itself; other formats leave exif null and the map empty.
            ImageMetadata md = Imaging.getMetadata(data);
            if (md instanceof JpegImageMetadata) {
                exif = ((JpegImageMetadata) md).getExif();
            } else if (md instanceof TiffImageMetadata) {
                exif = (TiffImageMetadata) md;
            }
            if (exif != null) {
                for (TiffField f : exif.getAllFields()) {
                    try {
                        Object v = f.getValue();
                        // String values are trimmed and all others use the library's textual
                        // description; a field whose value cannot be decoded is skipped, so one
                        // bad field does not cost the rest.
                        entries.put(f.getTagName(), v instanceof String ? ((String) v).trim() : f.getValueDescription());
                    } catch (ImageReadException | RuntimeException e) {
                        // a damaged field is skipped
                    }
                }
            }
        } catch (ImageReadException | IOException | RuntimeException e) {
            // A failure here still returns the entries collected before it, together with exif if
            // it was already set.
            LoggerFactory.getLogger(MetaTags.class).debug("no meta tags: {}", e.toString());
        }
        return new MetaTags(entries, exif);
    }

    /**
     * The typed view of the known tags.
     */
    public IExifRead toExifRead() {
        // Each value is parsed on its own and left null when missing or unparsable; for example
        // Orientation "6" becomes RightSideTop, "x" stays null, and an unknown number such as "9"
        // becomes TopLeftSide through fromExif.
        Exif e = new Exif();
        e.setMake(mEntries.get("Make"));
        e.setModel(mEntries.get("Model"));
        String o = mEntries.get("Orientation");
        if (o != null) {
            try {
                e.setOrientation(ImageOrientation.fromExif(Integer.parseInt(o.trim())));
            } catch (NumberFormatException ignore) {
                // not a number
            }
        }
        e.setDateTimeOriginal(parseDate(mEntries.get("DateTimeOriginal")));
        e.setImageWidth(parseInt(mEntries.get("ExifImageWidth")));
        e.setImageHeight(parseInt(mEntries.get("ExifImageLength")));
        // FNumber, ExposureTime and FocalLength are read as "n/d" or as decimals; a zero divisor
        // or other text leaves them null.
        e.setAperture(RationalNumber.optParse(mEntries.get("FNumber"), null));
        e.setExposureTime(RationalNumber.optParse(mEntries.get("ExposureTime"), null));
        e.setFocalLength(RationalNumber.optParse(mEntries.get("FocalLength"), null));
        return e;
    }

    /**
     * Gives null for null or for text that is not a plain integer, so callers need no try block.
     */
    @Nullable
    private static Integer parseInt(@Nullable String s) {
        if (s == null) {
            return null;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Tries DATE_FORMATS in order, and the first one that parses wins; text with a 'T' between
     * date and time fails the first two patterns and is read by the third. Times are taken as UTC,
     * the same zone formatDate writes, so a value in the EXIF pattern survives parse and format
     * unchanged.
     */
    @Nullable
    static Long parseDate(@Nullable String s) {
        if (s == null) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            try {
                // Creating a formatter per attempt means no SimpleDateFormat instance is shared
                // between calls or threads.
                SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(s.trim()).getTime();
            } catch (ParseException e) {
                // next format
            }
        }
        return null;
    }

    static String formatDate(long millis) {
        // Always writes the first, EXIF pattern in UTC; milliseconds are dropped.
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMATS[0], Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(millis);
    }

    /**
     * Copies the named tags from the image in src into the EXIF of the JPEG file dst.
     *
     * @return false if the tags could not be transferred
     */
    public static boolean transferTags(InputStream src, File dst, String... tagNames) {
        // src is read in full but not closed here; if src has no EXIF, nothing is written and
        // false is returned.
        MetaTags tags = loadFromStream(src);
        if (tags.mExif == null) {
            return false;
        }
        try {
            // Starting from dst's own output set keeps the tags dst already has; only the named
            // ones are replaced.
            TiffOutputSet outSet = readOutputSet(dst);
            TiffOutputDirectory outRoot = outSet.getOrCreateRootDirectory();
            TiffOutputDirectory outExif = outSet.getOrCreateExifDirectory();
            boolean any = false;
            // Every field of every source directory is compared with every name, so a tag present
            // in several directories is copied once per occurrence, and the last copy written to a
            // given target directory wins.
            for (TiffField f : tags.mExif.getAllFields()) {
                for (String name : tagNames) {
                    if (name.equals(f.getTagName())) {
                        // Raw bytes can be reused when the byte orders match or the type is one
                        // byte wide, since then no swapping is needed; otherwise the value is
                        // decoded and re-encoded in dst's byte order.
                        byte[] bytes = f.getByteOrder() == outSet.byteOrder || f.getFieldType().getSize() <= 1
                                ? f.getByteArrayValue() : f.getFieldType().writeData(f.getValue(), outSet.byteOrder);
                        TiffOutputField of = new TiffOutputField(f.getTag(), f.getTagInfo(), f.getFieldType(), (int) f.getCount(), bytes);
                        // Fields from the EXIF sub-directory go to dst's EXIF directory, and all
                        // others go to the root directory.
                        TiffOutputDirectory target = f.getDirectoryType() == TiffOutputDirectory_EXIF ? outExif : outRoot;
                        // Removing the field first keeps a single field per tag in the target
                        // directory.
                        target.removeField(f.getTag());
                        target.add(of);
                        any = true;
                    }
                }
            }
            // No named tag was found, so dst is left untouched.
            if (!any) {
                return false;
            }
            writeOutputSet(dst, outSet);
            return true;
        } catch (ImageReadException | ImageWriteException | IOException | RuntimeException e) {
            LoggerFactory.getLogger(MetaTags.class).warn("cannot transfer tags to {}", dst, e);
            return false;
        }
    }

    /** TiffDirectoryConstants.DIRECTORY_TYPE_EXIF */
    private static final int TiffOutputDirectory_EXIF = -2;

    /**
     * Returns the file's EXIF as an editable output set, or an empty one when the file has no JPEG
     * EXIF, so callers can always add fields; unreadable files throw.
     */
    static TiffOutputSet readOutputSet(File file) throws IOException, ImageReadException, ImageWriteException {
        TiffOutputSet outSet = null;
        ImageMetadata md = Imaging.getMetadata(file);
        if (md instanceof JpegImageMetadata && ((JpegImageMetadata) md).getExif() != null) {
            outSet = ((JpegImageMetadata) md).getExif().getOutputSet();
        }
        return outSet != null ? outSet : new TiffOutputSet();
    }

    static void writeOutputSet(File file, TiffOutputSet outSet) throws IOException, ImageReadException, ImageWriteException {
        // The original bytes are read before the file is reopened, because FileOutputStream
        // truncates it; the EXIF is replaced in memory first, so a failure in the rewrite leaves
        // the file as it was.
        byte[] src = Files.readAllBytes(file.toPath());
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        new ExifRewriter().updateExifMetadataLossless(src, bout, outSet);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bout.toByteArray());
        }
    }

    /**
     * Read access to the typed EXIF values; absent values are null.
     */
    public interface IExifRead {
        /**
         * Milliseconds since the epoch, with the EXIF text read as UTC.
         */
        @Nullable
        Long getDateTimeOriginal();

        @Nullable
        Integer getImageWidth();

        @Nullable
        Integer getImageHeight();

        @Nullable
        ImageOrientation getOrientation();

        @Nullable
        String getMake();

        @Nullable
        String getModel();

        @Nullable
        RationalNumber getAperture();

        @Nullable
        RationalNumber getExposureTime();

        @Nullable
        RationalNumber getFocalLength();

        /**
         * The present values by tag name.
         */
        Map<String, String> toMap();
    }

    /**
     * A mutable set of EXIF values.
     */
    public static class Exif implements IExifRead {
        /**
         * Every field stays null until set; null means the value is absent, and toMap then leaves
         * its key out.
         */
        private Long mDateTimeOriginal;
        private Integer mImageWidth;
        private Integer mImageHeight;
        private ImageOrientation mOrientation;
        private String mMake;
        private String mModel;
        private RationalNumber mAperture;
        private RationalNumber mExposureTime;
        private RationalNumber mFocalLength;

        public Exif() {
        }

        /**
         * Copies every value from src; a null src gives an Exif with every value null.
         */
        public Exif(IExifRead src) {
            if (src != null) {
                mDateTimeOriginal = src.getDateTimeOriginal();
                mImageWidth = src.getImageWidth();
                mImageHeight = src.getImageHeight();
                mOrientation = src.getOrientation();
                mMake = src.getMake();
                mModel = src.getModel();
                mAperture = src.getAperture();
                mExposureTime = src.getExposureTime();
                mFocalLength = src.getFocalLength();
            }
        }

        @Override
        public Long getDateTimeOriginal() {
            return mDateTimeOriginal;
        }

        public void setDateTimeOriginal(Long dateTimeOriginal) {
            mDateTimeOriginal = dateTimeOriginal;
        }

        @Override
        public Integer getImageWidth() {
            return mImageWidth;
        }

        public void setImageWidth(Integer imageWidth) {
            mImageWidth = imageWidth;
        }

        @Override
        public Integer getImageHeight() {
            return mImageHeight;
        }

        public void setImageHeight(Integer imageHeight) {
            mImageHeight = imageHeight;
        }

        @Override
        public ImageOrientation getOrientation() {
            return mOrientation;
        }

        public void setOrientation(ImageOrientation orientation) {
            mOrientation = orientation;
        }

        @Override
        public String getMake() {
            return mMake;
        }

        public void setMake(String make) {
            mMake = make;
        }

        @Override
        public String getModel() {
            return mModel;
        }

        public void setModel(String model) {
            mModel = model;
        }

        @Override
        public RationalNumber getAperture() {
            return mAperture;
        }

        public void setAperture(RationalNumber aperture) {
            mAperture = aperture;
        }

        @Override
        public RationalNumber getExposureTime() {
            return mExposureTime;
        }

        public void setExposureTime(RationalNumber exposureTime) {
            mExposureTime = exposureTime;
        }

        @Override
        public RationalNumber getFocalLength() {
            return mFocalLength;
        }

        public void setFocalLength(RationalNumber focalLength) {
            mFocalLength = focalLength;
        }

        @Override
        public Map<String, String> toMap() {
            // Keys are the tag names toExifRead reads, and each value is written in a form it
            // parses back: orientation as its EXIF number, the date through formatDate, and
            // rationals as "n/d" (an aperture of 28/10 gives "28/10" and parses back to 28/10).
            Map<String, String> m = new LinkedHashMap<>();
            if (mMake != null) m.put("Make", mMake);
            if (mModel != null) m.put("Model", mModel);
            if (mOrientation != null) m.put("Orientation", String.valueOf(mOrientation.getEXIFOrientationValue()));
            if (mDateTimeOriginal != null) m.put("DateTimeOriginal", formatDate(mDateTimeOriginal));
            if (mImageWidth != null) m.put("ExifImageWidth", String.valueOf(mImageWidth));
            if (mImageHeight != null) m.put("ExifImageLength", String.valueOf(mImageHeight));
            if (mAperture != null) m.put("FNumber", mAperture.toString());
            if (mExposureTime != null) m.put("ExposureTime", mExposureTime.toString());
            if (mFocalLength != null) m.put("FocalLength", mFocalLength.toString());
            return m;
        }

        @Override
        public String toString() {
            return "Exif" + toMap();
        }
    }

    /**
     * EXIF values which can be stored as JSON and written into JPEG files.
     */
    public static class TypedExif extends Exif {

        /**
         * Chooses whether writeTags may add tags the file does not have yet.
         */
        public enum WriteMode {
            /** only tags which the file already has are overwritten */
            UPDATE_EXISTING,
            /** all present values are written */
            OVERWRITE
        }

        public TypedExif(IExifRead src) {
            super(src);
        }

        public void toJson(JSONObject json) {
            // Each present value becomes a string under "exif_" plus its tag name; absent values
            // add nothing and remove no key the json object already has.
            for (Map.Entry<String, String> e : toMap().entrySet()) {
                json.put("exif_" + e.getKey(), e.getValue());
            }
        }

        /**
         * Reads the values written by {@link #toJson(JSONObject)}; none if there are none.
         */
        public static Optional<Exif> fromJson(JSONObject json) {
            Map<String, String> m = new LinkedHashMap<>();
            // The key list matches the keys toMap can produce; any other "exif_" keys are ignored.
            for (String key : new String[]{"Make", "Model", "Orientation", "DateTimeOriginal", "ExifImageWidth", "ExifImageLength", "FNumber", "ExposureTime", "FocalLength"}) {
                if (json.has("exif_" + key)) {
                    m.put(key, json.getString("exif_" + key));
                }
            }
            if (m.isEmpty()) {
                return Optional.none();
            }
            // The values are parsed by a MetaTags built on the map alone, so JSON values follow
            // the same rules as tags from a file; toExifRead builds an Exif, which the cast relies
            // on, and the result is a plain Exif, not a TypedExif.
            return Optional.some((Exif) new MetaTags(m, null).toExifRead());
        }

        /**
         * Writes the orientation, the date and the camera into the EXIF of the JPEG file.
         */
        public void writeTags(File file, WriteMode mode) throws IOException {
            try {
                // Only orientation, make, model and original date are written; width, height and
                // the rationals are not.
                TiffOutputSet outSet = readOutputSet(file);
                TiffOutputDirectory root = outSet.getOrCreateRootDirectory();
                TiffOutputDirectory exif = outSet.getOrCreateExifDirectory();
                // In UPDATE_EXISTING mode a tag is written only if the file already has it in the
                // same directory: orientation, make and model in the root directory, and the date
                // in the EXIF directory. Each write removes the old field first, so the tag
                // appears once.
                if (getOrientation() != null && (mode == WriteMode.OVERWRITE || root.findField(TiffTagConstants.TIFF_TAG_ORIENTATION) != null)) {
                    root.removeField(TiffTagConstants.TIFF_TAG_ORIENTATION);
                    root.add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short) getOrientation().getEXIFOrientationValue());
                }
                if (getMake() != null && (mode == WriteMode.OVERWRITE || root.findField(TiffTagConstants.TIFF_TAG_MAKE) != null)) {
                    root.removeField(TiffTagConstants.TIFF_TAG_MAKE);
                    root.add(TiffTagConstants.TIFF_TAG_MAKE, getMake());
                }
                if (getModel() != null && (mode == WriteMode.OVERWRITE || root.findField(TiffTagConstants.TIFF_TAG_MODEL) != null)) {
                    root.removeField(TiffTagConstants.TIFF_TAG_MODEL);
                    root.add(TiffTagConstants.TIFF_TAG_MODEL, getModel());
                }
                if (getDateTimeOriginal() != null && (mode == WriteMode.OVERWRITE || exif.findField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL) != null)) {
                    exif.removeField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
                    exif.add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, formatDate(getDateTimeOriginal()));
                }
                // The file is rewritten even when none of the conditions above applied.
                writeOutputSet(file, outSet);
            } catch (ImageReadException | ImageWriteException e) {
                // Library read and write exceptions surface as an IOException with the original as
                // its cause.
                throw new IOException(e);
            }
        }
    }
}
