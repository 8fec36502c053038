/*
 * A blob taken from an existing DSBlob, together with the preview's width, height and alternative
 * text; its type is PREVIEW.
 */
package de.brilaro.vfs.foundation;

import de.brilaro.core.json.JSONObject;

public class DSPreview extends DSBlob {
    private final int mWidth;
    private final int mHeight;
    private final String mAlternativeText;

    public DSPreview(DSBlob blob, int width, int height, String altText) {
        // The DSBlob copy constructor takes over the source blob's display name, path, hash,
        // version, size and timestamp.
        super(blob);
        mWidth = width;
        mHeight = height;
        mAlternativeText = altText;
    }

    @Override
    public DSType getType() {
        return DSType.PREVIEW;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getAlternativeText() {
        return mAlternativeText;
    }

    @Override
    public void putAsJson(JSONObject dst) throws Exception {
        super.putAsJson(dst);
        throw new RuntimeException();
    }

    @Override
    public void getFromJson(JSONObject src) throws Exception {
        super.getFromJson(src);
        throw new RuntimeException();
    }
}
