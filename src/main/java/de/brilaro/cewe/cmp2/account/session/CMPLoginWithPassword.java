/*
 * Login body for sign-in with name and password, adding the password and a flag for whether the
 * service should issue a refresh token.
 */
package de.brilaro.cewe.cmp2.account.session;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

public class CMPLoginWithPassword extends CMPLogin {
    @Nonnull private String password;
    private boolean createRefreshToken;

    public CMPLoginWithPassword(@Nonnull String login, @Nonnull String deviceName, @Nonnull String password) {
        // The three-argument form sets createRefreshToken to false, so no refresh token is
        // requested unless the caller asks for one.
        this(login, deviceName, password, false);
    }

    public CMPLoginWithPassword(@Nonnull String login, @Nonnull String deviceName, @Nonnull String password, boolean createRefreshToken) {
        super(login, deviceName);
        this.password = password;
        this.createRefreshToken = createRefreshToken;
    }

    @Override
    public JSONObject toJSON() {
        // Starts from the base object so login, deviceName and lifetime stay in the body.
        JSONObject rawJSON = super.toJSON();
        rawJSON.put("password", password);
        rawJSON.put("createRefreshToken", createRefreshToken);
        return rawJSON;
    }
}
