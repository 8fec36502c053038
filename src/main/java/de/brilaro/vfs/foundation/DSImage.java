/*
 * A blob that also carries image information, namely pixel size and orientation, which it adds to
 * and restores from the blob's JSON.
 */
package de.brilaro.vfs.foundation;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.ImageOrientation;

import de.brilaro.core.json.JSONObject;

public class DSImage extends DSBlob {
    private ImageInfo mImageInfo;

    public DSImage(DSBlob entry, ImageInfo imageInfo) {
        // Copies every blob field from entry, including display name, path, hash and size.
        super(entry);
        mImageInfo = imageInfo;
    }

    DSImage(){

    }

    public ImageInfo getImageInfo() {
        return mImageInfo;
    }

    @Override
    public void putAsJson(JSONObject dst) throws Exception {
        super.putAsJson(dst);
        // The orientation is stored as its EXIF number and rebuilt with fromExif, and the size is
        // saved as separate width and height values.
        dst.put("exifOrientation", mImageInfo.getOrientation().getEXIFOrientationValue());
        dst.put("width", mImageInfo.getSize().getWidth());
        dst.put("height", mImageInfo.getSize().getHeight());
    }

    @Override
    public void getFromJson(JSONObject src) throws Exception {
        super.getFromJson(src);
        ImageOrientation imageOrientation = ImageOrientation.fromExif(src.getInt("exifOrientation"));
        Dimension d = new Dimension(src.getInt("width"), src.getInt("height"));
        mImageInfo = new ImageInfo(d, imageOrientation);
    }

    @Override
    public DSType getType() {
        return DSType.IMAGE;
    }
}
