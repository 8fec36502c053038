/*
 * Base for login request bodies. toJSON writes login, deviceName and a fixed lifetime constant,
 * and subclasses add their own credential fields to that same object.
 */
package de.brilaro.cewe.cmp2.account.session;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

public abstract class CMPLogin {
    @Nonnull private String login;
    @Nonnull private String deviceName;

    public CMPLogin(@Nonnull String login, @Nonnull String deviceName) {
        this.login = login;
        this.deviceName = deviceName;
    }

    public JSONObject toJSON() {
        JSONObject rawJSON = new JSONObject();
        rawJSON.put("login", login);
        rawJSON.put("deviceName", deviceName);
        rawJSON.put("lifetime", 31536000000L);
        return rawJSON;
    }
}
