/*
 * Login body that signs in with a previously issued refresh token instead of a password. toJSON
 * adds refreshToken to the base fields login, deviceName and lifetime.
 */
package de.brilaro.cewe.cmp2.account.session;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

public class CMPLoginWithToken extends CMPLogin {
    @Nonnull private String refreshToken;

    public CMPLoginWithToken(@Nonnull String login, @Nonnull String deviceName, @Nonnull String refreshToken) {
        super(login, deviceName);
        this.refreshToken = refreshToken;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject rawJSON = super.toJSON();
        rawJSON.put("refreshToken", refreshToken);
        return rawJSON;
    }
}
