/*
 * Parses one design element from a server JSON object into plain fields read through getters. The
 * constructor reads scalar fields directly, builds the article list from nested objects via
 * DesignElementArticle, then reads string lists from the tags object and folds the SVG_FORMAT
 * entries into one orientation value. Failures are swallowed section by section, so a malformed
 * part leaves the object partly filled instead of failing construction.
 */
package de.brilaro.ds.onlineassets;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

public class DesignElement {

    /**
     * Instance constants, not static, that the constructor ORs into mOrientations; getOrientations
     * returns the combined value.
     */
    public final int ORIENTATION_LANDSCAPE = 1,
            ORIENTATION_PORTRAIT = 2,
            ORIENTATION_SQUARE = 3;

    /**
     * Package-private, so other classes in this package can read or overwrite these fields
     * directly, bypassing the getters.
     */
    String mElementType, mName, mProductionId, mStatus;
    int mOrientations, mDesignElementId, mScore, mCustomScore;
    long mLastChanged, mPublishedAt;

    boolean mVisible;

    List<DesignElementArticle> mArticles;
    List<String> mDesignFamilies, mFeatures, mStylePreviewCounts, mSupportedOrientations, mColors;

    String mCategory;

    public DesignElement(JSONObject json) {
        // Created before any parsing so getColors does not return null, even when tags are
        // missing.
        mColors = new ArrayList<>();

        mElementType = json.optString("elementType");
        mName = json.optString("name");
        mVisible = json.optBoolean("visible");
        mArticles = new ArrayList<>();

        // Articles parsed before a bad entry stay in the list; a missing array or an element that
        // is not an object ends the loop and keeps what was read so far.
        try {
            JSONArray jsArticles = json.getJSONArray("articles");
            for (int i = 0; i < jsArticles.length(); i++) {
                mArticles.add(new DesignElementArticle((JSONObject) jsArticles.get(i)));
            }
        } catch (JSONException | ClassCastException e) {
        }

        mDesignElementId = json.optInt("designElementId");

        mProductionId = json.optString("productionId");

        mScore = json.optInt("score");
        mCustomScore = json.optInt("customScore");

        // publishedAt falls back to 0 when absent, and status to null, as getStatus documents.
        mPublishedAt = json.optLong("publishedAt", 0);
        mStatus = json.optString("status", null);

        // The list is only created after the array is found, so a missing designFamilies key
        // leaves getDesignFamilies returning null, unlike the other list getters.
        try {
            JSONArray designFamilies = json.getJSONArray("designFamilies");
            mDesignFamilies = new ArrayList<>();
            for (int i = 0; i < designFamilies.length(); i++) {
                mDesignFamilies.add((String) designFamilies.get(i));
            }
        } catch (JSONException e) {
        }

        mLastChanged = json.optLong("lastChanged");
        // These lists and the orientation value are set before the tags block so they are empty
        // rather than null when tags are absent.
        mFeatures = new ArrayList<>();
        mStylePreviewCounts = new ArrayList<>();
        mSupportedOrientations = new ArrayList<>();
        mOrientations = 0;
        // A JSONException from any tag lookup below, outside the SVG_FORMAT loop, jumps to the
        // outer catch, which logs it and skips the remaining tag arrays while keeping entries
        // already added.
        try {
            JSONObject tags = json.optJSONObject("tags");
            if (tags != null) {
                JSONArray categories = tags.optJSONArray("CATEGORY");
                // Only the first CATEGORY entry is kept; an empty array leaves mCategory null.
                if (categories != null && categories.length() > 0) {
                    mCategory = categories.getString(0);
                }
                JSONArray features = tags.optJSONArray("FEATURE");
                if (features != null) {
                    for (int i = 0; i < features.length(); i++) {
                        mFeatures.add(features.getString(i));
                    }
                }
                JSONArray colors = tags.optJSONArray("COLOR");
                if (colors != null) {
                    for (int i = 0; i < colors.length(); i++) {
                        mColors.add(colors.getString(i));
                    }
                }
                JSONArray stylePreviewCounts = tags.optJSONArray("STYLE_PREVIEW_COUNT");
                if (stylePreviewCounts != null) {
                    for (int i = 0; i < stylePreviewCounts.length(); i++) {
                        mStylePreviewCounts.add(stylePreviewCounts.getString(i));
                    }
                }
                JSONArray supportedOrientations = tags.optJSONArray("SUPPORTED_ORIENTATION");
                if (supportedOrientations != null) {
                    for (int i = 0; i < supportedOrientations.length(); i++) {
                        mSupportedOrientations.add(supportedOrientations.getString(i));
                    }
                }
                JSONArray jsonOrientations = tags.optJSONArray("SVG_FORMAT");
                if (jsonOrientations != null) {
                    // Unknown values are ignored and a failing entry is skipped by the inner
                    // catch, so the loop goes on; repeats change nothing, since ORing the same
                    // value twice keeps it, for example two portrait entries still give 2.
                    for (int i = 0; i < jsonOrientations.length(); i++) {
                        try {
                            String orientation = jsonOrientations.getString(i);
                            if ("portrait".equalsIgnoreCase(orientation))
                                mOrientations |= ORIENTATION_PORTRAIT;
                            else if ("landscape".equalsIgnoreCase(orientation))
                                mOrientations |= ORIENTATION_LANDSCAPE;
                            else if ("square".equalsIgnoreCase(orientation))
                                mOrientations |= ORIENTATION_SQUARE;
                        } catch (JSONException jEx) {
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            LoggerFactory.getLogger(getClass()).error("Error parsing JSON", ex);
        }
    }

    public int getOrientations() {
        return mOrientations;
    }

    public List<String> getFeatures() {
        return mFeatures;
    }

    public List<String> getStylePreviewCounts() {
        return mStylePreviewCounts;
    }

    public List<String> getSupportedOrientations() {
        return mSupportedOrientations;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getElementType() {
        return mElementType;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public List<DesignElementArticle> getArticles() {
        return mArticles;
    }

    public int getDesignElementId() {
        return mDesignElementId;
    }

    public String getProductionId() {
        return mProductionId;
    }

    public int getScore() {
        return mScore;
    }

    public int getCustomScore() {
        return mCustomScore;
    }

    public List<String> getDesignFamilies() {
        return mDesignFamilies;
    }

    public long getLastChanged() {
        return mLastChanged;
    }

    public String getName() {
        return mName;
    }

    public long getPublishedAt() {
        return mPublishedAt;
    }

    public List<String> getColors() {
        return mColors;
    }

    /**
     * Returns the status of the design, null if no status parameter was given from the server.
     */
    public @Nullable
    String getStatus() {
        return mStatus;
    }
}
