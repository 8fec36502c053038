/*
 * Models one trading partner from the service's partner list and supplies the parser that turns a
 * response body into a list of partners. Each entry is built from one object of the "partners"
 * array. Of the fields declared here, id is the only one this code reads from that object and the
 * only one it exposes.
 */
package de.brilaro.cewe.cmp2.tradingPartners;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class CMPTradingPartner {
    private boolean active;
    @Nonnull
    private String calendarStatus;
    @Nonnull
    private String cardsStatus;
    @Nonnull
    private String country;
    @Nonnull
    private String giftsStatus;
    private boolean hideNavLogo;
    private int id;
    @Nonnull
    private String name;
    @Nonnull
    private String photobookStatus;
    @Nonnull
    private String printsStatus;
    @Nonnull
    private String resourceBaseUrl;
    @Nonnull
    private String systemStatus;
    private long tsChanged;
    private long tsCreated;
    private boolean visible;
    @Nonnull
    private String wallArtStatus;

    /**
     * Reads only the integer "id". Any problem reading it surfaces as the JSONException this
     * constructor declares.
     */
    public CMPTradingPartner(JSONObject json) throws JSONException {
        this.id = json.getInt("id");
    }

    @Nonnull
    public static CMPResponseFactory<List<CMPTradingPartner>> factory() {
        // Entries keep the order of the "partners" array, and an empty array gives an empty list.
        // A failure on one element fails the whole parse.
        return json -> {
            JSONObject obj = new JSONObject(json);
            JSONArray jArray = obj.getJSONArray("partners");
            List<CMPTradingPartner> list = new ArrayList<>();
            for (int i = 0; i < jArray.length(); i++) {
                list.add(new CMPTradingPartner(jArray.getJSONObject(i)));
            }
            return list;
        };
    }

    public int getId() {
        return this.id;
    }
}
