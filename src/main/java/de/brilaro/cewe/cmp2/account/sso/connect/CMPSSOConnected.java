/*
 * Holds the connected flag read from a JSON response body. factory gives api.getResponseObject a
 * function that parses the body text into a JSONObject and wraps it in this class.
 */
package de.brilaro.cewe.cmp2.account.sso.connect;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CMPSSOConnected {


    @Nullable
    private Boolean connected;

    public CMPSSOConnected(final JSONObject jsonObject) {
        // A missing "connected" key yields null rather than false, so callers can tell an absent
        // answer from a negative one.
        this.connected = jsonObject.has("connected") ? jsonObject.getBoolean("connected") : null;
    }

    @Nonnull
    public static CMPResponseFactory<CMPSSOConnected> factory() {
        return body -> new CMPSSOConnected(new JSONObject(body));
    }

    public @Nullable Boolean getConnected() {
        return connected;
    }
}
