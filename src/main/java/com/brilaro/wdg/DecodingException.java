/*
 * An unchecked exception for decoding failures that can also carry the image name and image info.
 * Nothing sets them at construction: setInfoInTrace walks a throwable's cause chain and stamps the
 * same name and info onto every DecodingException it finds.
 */
package com.brilaro.wdg;

public class DecodingException extends RuntimeException {

    /**
     * Both start null until a setter or setInfoInTrace fills them in.
     */
    private String mImageName;
    private ImageInfo mImageInfo;

    public DecodingException() {
        super();
    }

    public DecodingException(String s) {
        super(s);
    }

    public DecodingException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public DecodingException(Throwable throwable) {
        super(throwable);
    }

    public ImageInfo getImageInfo() {
        return mImageInfo;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        mImageInfo = imageInfo;
    }

    public void setImageName(String imageName) {
        mImageName = imageName;
    }

    public String getImageName() {
        return mImageName;
    }

    public static void setInfoInTrace(Throwable throwable, ImageInfo imageInfo, String imageName) {

        Throwable t = throwable;
        while (t != null) {
            if (t instanceof DecodingException) {
                DecodingException en = (DecodingException) t;
                en.setImageName(imageName);
                en.setImageInfo(imageInfo);
            }
            Throwable cause = t.getCause();
            // A throwable that names itself as its cause ends the walk here instead of repeating
            // forever.
            if (cause == t) {
                cause = null;
            }
            t = cause;
        }

    }
}
