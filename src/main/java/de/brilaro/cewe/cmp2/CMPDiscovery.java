/*
 * Parses the discovery response JSON and keeps its "url" value, which API caches as the service
 * base URL.
 */
package de.brilaro.cewe.cmp2;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

public class CMPDiscovery {

    @Nonnull
    private String url;

    public CMPDiscovery(String value) throws JSONException {
        JSONObject json = new JSONObject(value);
        this.url = json.getString("url");
    }

    /**
     * Adapts the constructor to CMPResponseFactory so API.getResponseObject can build it from the
     * body text.
     */
    public static @Nonnull
    CMPResponseFactory<CMPDiscovery> factory() {
        return CMPDiscovery::new;
    }

    public @Nonnull
    String getUrl() {
        return url;
    }
}
