/*
 * Holds the pixel width and height of a photo from Dropbox media info. parse accepts either the
 * wrapped form, whose outer .tag is "metadata", or the inner photo object itself. toJson always
 * writes the wrapped form, so its output parses back to the same dimensions.
 */
package de.brilaro.dbx;

import de.brilaro.core.json.JSONObject;

/**
 * This class is responsible for parsing Photo metadata.
 */
public class DbxMetadataPhoto {
    private final int mHeight;
    private final int mWidth;

    /**
     * Arguments come as width then height, the reverse of the field order.
     */
    private DbxMetadataPhoto(final int width, final int height) {
        mHeight = height;
        mWidth = width;
    }

    JSONObject toJson() {
        final JSONObject root = new JSONObject();
        final JSONObject metadata = new JSONObject();
        root.put(".tag", "metadata");
        root.put("metadata", metadata);
        metadata.put(".tag", "photo");
        final JSONObject dimensions = new JSONObject();
        metadata.put("dimensions", dimensions);
        dimensions.put("width", mWidth);
        dimensions.put("height", mHeight);

        return root;
    }

    static DbxMetadataPhoto parse(JSONObject root) {
        // Returns null when the input is missing, has no inner metadata, is not tagged photo, or
        // has no dimensions.
        if (root == null) return null;
        String tag = root.optString(".tag", "");
        if (tag.equals("metadata")) {
            root = root.optJSONObject("metadata");
        }
        if (root == null) return null;
        tag = root.optString(".tag", "");
        if (tag.equals("photo")) {
            final JSONObject dimensions = root.optJSONObject("dimensions");
            if (dimensions == null) return null;
            final int width = dimensions.getInt("width");
            final int height = dimensions.getInt("height");
            return new DbxMetadataPhoto(width, height);
        } else return null;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    @Override
    public String toString() {
        return "DBXMetadataPhoto{" + " mWidth=" + mWidth + ", mHeight=" + mHeight + '}';
    }
}
