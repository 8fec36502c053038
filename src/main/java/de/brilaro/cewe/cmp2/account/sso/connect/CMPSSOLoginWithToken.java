/*
 * Login variant carrying a refresh token: toJSON takes the base object that already holds "login"
 * and adds "refreshToken". The result is the two-key body that AccountSSOConnectEndpoint.post
 * sends.
 */
package de.brilaro.cewe.cmp2.account.sso.connect;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

public class CMPSSOLoginWithToken extends CMPSSOLogin {

    @Nonnull
    private String refreshToken;

    public CMPSSOLoginWithToken(@Nonnull final String login,
                                @Nonnull final String refreshToken) {
        super(login);
        this.refreshToken = refreshToken;
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject jsonObject = super.toJSON();
        jsonObject.put("refreshToken", refreshToken);
        return jsonObject;
    }
}
