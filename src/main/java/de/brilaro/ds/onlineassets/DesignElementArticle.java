/*
 * Holds one article reference of a design element, an otxtToken string and an integer id, read
 * from JSON and written back by toString under the same two keys.
 */
package de.brilaro.ds.onlineassets;

import de.brilaro.core.json.JSONObject;

public class DesignElementArticle {

    String mOtxtToken;
    int mId;

    public DesignElementArticle(JSONObject json) {
        mOtxtToken = json.optString("otxtToken");
        mId = json.optInt("id");
    }

    public DesignElementArticle(String json) {
        this(new JSONObject(json));
    }

    public String getOtxtToken() {
        return mOtxtToken;
    }

    public int getId() {
        return mId;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        json.put("otxtToken", mOtxtToken);
        json.put("id", mId);
        return json.toString();
    }
}
