/*
 * Holds one selectable language returned by the service, and turns the service's JSON answer into
 * a list of these entries. factory() parses the raw response text and builds one CMPLocale per
 * array element.
 */
package de.brilaro.cewe.cmp2.account.cmpLocales;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class CMPLocale {
    @Nonnull private String locale;
    @Nonnull private String name;
    private int requiredAge;

    public CMPLocale(JSONObject json) throws JSONException {
        locale = json.getString("locale");
        name = json.getString("name");
        // requiredAge is optional in the JSON and becomes 0 when absent, while locale and name are
        // read as required strings.
        requiredAge = json.optInt("requiredAge", 0);
    }

    @Nonnull
    public static CMPResponseFactory<List<CMPLocale>> factory() {
        // Expects an object such as {"cmpLocales":[{...},{...}]}. Elements are added in array
        // order, so an empty array yields an empty list.
        return json -> {
            JSONObject rawJSON = new JSONObject(json);
            JSONArray cmpLocalesJSON = rawJSON.getJSONArray("cmpLocales");
            List<CMPLocale> cmpLocales = new ArrayList<>();
            for (int i = 0; i < cmpLocalesJSON.length(); i++) {
                JSONObject cmpLocale = cmpLocalesJSON.getJSONObject(i);
                cmpLocales.add(new CMPLocale(cmpLocale));
            }
            return cmpLocales;
        };
    }

    @Nonnull
    public String getLocale() {
        return locale;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    public int getRequiredAge() {
        return requiredAge;
    }
}
