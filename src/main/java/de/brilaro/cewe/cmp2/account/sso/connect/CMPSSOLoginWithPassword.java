/*
 * Login variant carrying a password: toJSON takes the base object that already holds "login" and
 * adds "password". The result is the two-key body that AccountSSOConnectEndpoint.post sends.
 */
package de.brilaro.cewe.cmp2.account.sso.connect;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

public class CMPSSOLoginWithPassword extends CMPSSOLogin {

    @Nonnull
    private String password;

    public CMPSSOLoginWithPassword(@Nonnull final String login,
                                   @Nonnull final String password) {
        super(login);
        this.password = password;
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject jsonObject = super.toJSON();
        jsonObject.put("password", password);
        return jsonObject;
    }
}
