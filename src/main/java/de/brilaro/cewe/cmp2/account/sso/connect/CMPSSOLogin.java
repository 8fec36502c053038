/*
 * Base for SSO connect request bodies: it stores the login and writes it under "login". The
 * subclasses call super.toJSON and add their own credential field to the returned object.
 */
package de.brilaro.cewe.cmp2.account.sso.connect;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

public abstract class CMPSSOLogin {

    @Nonnull
    private String login;

    public CMPSSOLogin(@Nonnull final String login) {
        this.login = login;
    }

    public JSONObject toJSON() {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("login", login);
        return jsonObject;
    }
}
