package de.brilaro.acd;

import com.brilaro.wdg.ImageOrientation;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.RationalNumber;

import de.brilaro.core.json.JSONObject;

import java.util.Date;

import std.Optional;

/**
 * The content properties of a drive file node: size, MD5, content type and, for images, the
 * EXIF values the service extracted.
 */
public class MetaData {

    private final Session mSession;
    private final String mContentType;
    private final String mHashMD5;
    private final long mSize;
    private final Optional<MetaTags.IExifRead> mExif;

    MetaData(Session session, JSONObject node) {
        mSession = session;
        JSONObject props = node.optJSONObject("contentProperties");
        if (props == null) {
            props = new JSONObject();
        }
        mContentType = props.optString("contentType", "");
        mHashMD5 = props.optString("md5", "");
        mSize = props.optLong("size", 0L);

        JSONObject image = props.optJSONObject("image");
        if (image != null) {
            MetaTags.Exif exif = new MetaTags.Exif();
            if (image.has("make")) {
                exif.setMake(image.optString("make"));
            }
            if (image.has("model")) {
                exif.setModel(image.optString("model"));
            }
            if (image.has("exposureTime")) {
                exif.setExposureTime(RationalNumber.optParse(image.optString("exposureTime"), null));
            }
            if (image.has("aperture")) {
                exif.setAperture(RationalNumber.optParse(image.optString("aperture"), null));
            }
            if (image.has("focalLength")) {
                exif.setFocalLength(RationalNumber.optParse(image.optString("focalLength"), null));
            }
            if (image.has("dateTimeOriginal")) {
                Date d = session.parseDateOpt(image.optString("dateTimeOriginal"), null);
                if (d != null) {
                    exif.setDateTimeOriginal(d.getTime());
                }
            }
            exif.setOrientation(image.has("orientation")
                    ? ImageOrientation.fromExif(image.optInt("orientation", 1)) : ImageOrientation.TopLeftSide);
            if (image.has("width")) {
                exif.setImageWidth(image.optInt("width"));
            }
            if (image.has("height")) {
                exif.setImageHeight(image.optInt("height"));
            }
            mExif = Optional.some(exif);
        } else {
            mExif = Optional.none();
        }
    }

    /**
     * By content type: image/...
     */
    public boolean isImage() {
        return mContentType.startsWith("image/");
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
        return "MetaData{" + mContentType + ", " + mSize + " bytes, md5=" + mHashMD5 + '}';
    }
}
