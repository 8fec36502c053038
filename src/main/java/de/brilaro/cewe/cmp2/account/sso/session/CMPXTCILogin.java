/*
 * Request body for the SSO session POST, holding only the device name, which toJSON writes under
 * the key "deviceName".
 */
package de.brilaro.cewe.cmp2.account.sso.session;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

public class CMPXTCILogin {

    @Nonnull
    private String deviceName;

    public CMPXTCILogin(@Nonnull final String deviceName) {
        this.deviceName = deviceName;
    }

    public JSONObject toJSON() {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("deviceName", deviceName);
        return jsonObject;
    }

}
