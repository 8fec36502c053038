/*
 * Represents one pair of a configuration key and its text resource, and supplies the parser that
 * turns a response body into a list of such pairs.
 */
package de.brilaro.cewe.cmp2.textResources.userConfigTextResources;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class CMPTextResourceSalutation {

    @Nonnull
    private String configKey;
    @Nonnull
    private String textResource;

    public CMPTextResourceSalutation(JSONObject json) throws JSONException {
        this.configKey = json.getString("configKey");
        this.textResource = json.getString("textResource");
    }

    @Nonnull
    public static CMPResponseFactory<List<CMPTextResourceSalutation>> factory() {
        // Reads the "textResources" array in order and builds one entry per element, so an empty
        // array gives an empty list. A JSONException thrown by the constructor for any element
        // propagates out of the lambda, so one bad element fails the whole list instead of being
        // skipped.
        return text -> {
            JSONObject json = new JSONObject(text);
            JSONArray jArray = json.getJSONArray("textResources");
            List<CMPTextResourceSalutation> list = new ArrayList<>();
            for (int i = 0; i < jArray.length(); i++) {
                list.add(new CMPTextResourceSalutation(jArray.getJSONObject(i)));
            }
            return list;
        };
    }

    @Nonnull
    public String getConfigKey() {
        return this.configKey;
    }

    @Nonnull
    public String getTextResource() {
        return this.textResource;
    }
}
