/*
 * Parses one Picasa entry's JSON into read-only metadata: a content type taken from the title's
 * extension, the byte size, an optional EXIF record, and pixel dimensions for images. All parsing
 * happens in the constructor, which unwraps a top-level feed object first; the getters then only
 * return stored values. The constructor calls isImage after mExif and mContentType are set, so the
 * dimension step depends on those two results.
 */
package de.brilaro.picasa;

import com.brilaro.wdg.ImageFlip;
import com.brilaro.wdg.ImageOrientation;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.RationalNumber;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import java.util.regex.Pattern;

import std.Optional;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;

public class MetaData {

    private final Session mSession;
    private final String  mContentType;
    private final String  mHashMD5;
    private final Optional<MetaTags.IExifRead> mExif;
    private final DTPixelRotatedDimension.Dimension mDimension;
    private final long mSize;

    MetaData(Session session, JSONObject jsonObject) {
        this.mSession = session;

        // Entries delivered inside a feed wrapper are unwrapped so the same keys are looked up
        // either way.
        if (jsonObject.has("feed")) {
            jsonObject = jsonObject.getJSONObject("feed");
        }

        // The media$content array gates the content type and is reused later as the fallback
        // source for width and height.
        JSONArray contentArray = jsonObject.optJSONObject("media$group").optJSONArray("media$content");

        if (contentArray != null) {
            // Takes the media$title text after its first dot, e.g. IMG_0042.jpg gives jpg; a title
            // without a dot gives the whole title, since indexOf returns -1 and substring then
            // starts at 0.
            this.mContentType = jsonObject.optJSONObject("media$group").optJSONObject("media$title").getString("$t").substring(jsonObject.optJSONObject("media$group").optJSONObject("media$title").getString("$t").indexOf(".") + 1);
        } else {
            this.mContentType = "";
        }

        this.mHashMD5 = "1";

        mSize = jsonObject.optJSONObject("gphoto$size").getLong("$t");
        JSONObject exifTags = jsonObject.optJSONObject("exif$tags");
        // An EXIF record is only built when exif$tags has more than one key; otherwise mExif stays
        // none and isImage falls back to the content type.
        if (exifTags != null && exifTags.length() > 1) {
            MetaTags.Exif exif = new MetaTags.Exif();
            if (exifTags.has("exif$fstop")) {
                exif.setAperture(RationalNumber.optParse(exifTags.optJSONObject("exif$fstop").optString("$t"), null));
            }

            if (exifTags.has("exif$exposure")) {
                exif.setExposureTime(RationalNumber.optParse(exifTags.optJSONObject("exif$exposure").optString("$t"),null));
            }

            if (exifTags.has("exif$time")) {
                exif.setDateTimeOriginal(mSession.parseDateOptAsLong(exifTags.optJSONObject("exif$time").optString("$t"), 0L));
            }

            // Set after exif$time, so gphoto$timestamp wins whenever both are present.
            if (jsonObject.has("gphoto$timestamp")) {
                exif.setDateTimeOriginal(jsonObject.optJSONObject("gphoto$timestamp").getLong("$t"));
            }

            if (exifTags.has("exif$make")) {
                exif.setMake(exifTags.optJSONObject("exif$make").optString("$t"));
            }

            if (exifTags.has("exif$model")) {
                exif.setModel(exifTags.optJSONObject("exif$model").optString("$t"));
            }

            // The rotation text is parsed to degrees with 0 as default and mapped without a flip;
            // entries lacking gphoto$rotation get TopLeftSide.
            if (jsonObject.has("gphoto$rotation")) {
                String rotation = jsonObject.optJSONObject("gphoto$rotation").optString("$t");
                if(rotation != null) {
                    exif.setOrientation(ImageOrientation.fromDegree(getSession().parseIntOpt(rotation, 0), ImageFlip.None));
                }
                else {
                    exif.setOrientation(ImageOrientation.TopLeftSide);
                }
            }
            else {
                exif.setOrientation(ImageOrientation.TopLeftSide);
            }

            if (exifTags.has("exif$focallength")) {
                exif.setFocalLength(RationalNumber.optParse(exifTags.optJSONObject("exif$focallength").optString("$t"),null));
            }

            if (jsonObject.has("gphoto$width")) {
                exif.setImageWidth(jsonObject.optJSONObject("gphoto$width").optInt("$t"));
            }

            if (jsonObject.has("gphoto$height")) {
                exif.setImageHeight(jsonObject.optJSONObject("gphoto$height").optInt("$t"));
            }

            // Falls back to TopLeftSide only when no orientation was set.
            if (exif.getOrientation() == null) {
                exif.setOrientation(ImageOrientation.TopLeftSide);
            }

            mExif = Optional.some(exif);

        } else {
            mExif = Optional.none();
        }
        // Dimensions are only kept for images; this call reads mExif and mContentType, so it must
        // stay after both are assigned.
        if (isImage()) {
            DTPixelRotatedDimension.Dimension d;
            try {
                // A missing gphoto$width or gphoto$height throws a NullPointerException, which
                // also leads to the fallback below.
                d = new DTPixelRotatedDimension.Dimension(jsonObject.optJSONObject("gphoto$width").optInt("$t"), jsonObject.optJSONObject("gphoto$height").optInt("$t"));
            }
            catch(JSONException | NullPointerException e) {
                try {
                    // fall back to the dimensions of the first media$content entry
                    JSONObject innerContent = contentArray.getJSONObject(0);
                    d = new DTPixelRotatedDimension.Dimension(innerContent.getInt("width"), innerContent.getInt("height"));
                }
                catch (JSONException e2) {
                    d = null;
                }
            }
            mDimension = d;
        }
        else {
            mDimension = null;
        }
    }

    /**
     * matches() tests the whole string, and the leading and trailing .* let any content type
     * containing jpg, jpeg or png qualify; matching is case-sensitive, so jpg matches but JPG does
     * not.
     */
    static Pattern sImagePattern = Pattern.compile("(.*jpg.*)|(.*jpeg.*)|(.*png.*)");

    public boolean isImage() {
        // A present EXIF record alone is enough to count as an image, whatever the content type.
        return mExif.isPresent() || (mContentType != null && sImagePattern.matcher(mContentType).matches());
    }

    public Session getSession() {
        return mSession;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getHashMD5() {
        return mHashMD5;
    }

    public Optional<MetaTags.IExifRead> getExif() {
        return mExif;
    }

    public long getSize() {
        return mSize;
    }

    @Override
    public String toString() {
        return "MetaData{" +
                ", mContentType='" + mContentType + '\'' +
                ", mHashMD5='" + mHashMD5 + '\'' +
                ", mExif=" + mExif +
                ", mSize=" + mSize +
                '}';
    }

    /**
     * The wrapped value is mDimension from the constructor, which is null for non-images and when
     * neither dimension source could be read.
     */
    public Optional<DTPixelRotatedDimension.Dimension> getNonExifDimension() {
        return Optional.some(mDimension);
    }
}
