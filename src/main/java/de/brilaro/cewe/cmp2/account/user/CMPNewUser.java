/*
 * Holds the registration data for a new user, set once in the constructor and read back through
 * getters. toJSON turns this data into the body that UserEndpoint.post sends.
 */
package de.brilaro.cewe.cmp2.account.user;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CMPNewUser {
    @Nonnull
    private String locale;
    @Nonnull
    private String salutation;
    @Nonnull
    private String firstname;
    @Nonnull
    private String lastname;
    @Nonnull
    private String login;
    @Nonnull
    private String password;
    @Nonnull
    private String deviceName;
    /**
     * The constructor always assigns this field, so the false default never survives construction.
     */
    private boolean acceptAgeCheck = false;
    /**
     * Optional; when null, toJSON leaves out the "connectToken" key entirely instead of writing a
     * null value.
     */
    @Nullable
    private String connectTokenXTCI;

    public CMPNewUser(@Nonnull final String locale, @Nonnull final String salutation,
                      @Nonnull final String firstname, @Nonnull final String lastname,
                      @Nonnull final String login, @Nonnull final String password,
                      @Nonnull final String deviceName, final boolean acceptAgeCheck,
                      @Nullable final String connectTokenXTCI) {
        this.locale = locale;
        this.salutation = salutation;
        this.firstname = firstname;
        this.lastname = lastname;
        this.login = login;
        this.password = password;
        this.deviceName = deviceName;
        this.acceptAgeCheck = acceptAgeCheck;
        this.connectTokenXTCI = connectTokenXTCI;
    }


    /**
     * Writes each field under its own name, except connectTokenXTCI, which is sent as
     * "connectToken" and only when it is non-null. It always adds "createUploadOnlySession" set to
     * true, which no constructor argument can change. For example, with a null token the object
     * has nine keys, and with a token it has ten.
     */
    public JSONObject toJSON() {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("locale", locale);
        jsonObject.put("salutation", salutation);
        jsonObject.put("firstname", firstname);
        jsonObject.put("lastname", lastname);
        jsonObject.put("login", login);
        jsonObject.put("password", password);
        jsonObject.put("deviceName", deviceName);
        jsonObject.put("acceptAgeCheck", acceptAgeCheck);
        if (connectTokenXTCI != null) {
            jsonObject.put("connectToken", connectTokenXTCI);
        }
        jsonObject.put("createUploadOnlySession", true);
        return jsonObject;
    }

    public @Nonnull
    String getLocale() {
        return locale;
    }

    public @Nonnull
    String getSalutation() {
        return salutation;
    }

    public @Nonnull
    String getFirstname() {
        return firstname;
    }

    public @Nonnull
    String getLastname() {
        return lastname;
    }

    public @Nonnull
    String getLogin() {
        return login;
    }

    public @Nonnull
    String getPassword() {
        return password;
    }

    public @Nonnull
    String getDeviceName() {
        return deviceName;
    }

    public boolean isAcceptAgeCheck() {
        return acceptAgeCheck;
    }

    public @Nullable
    String getConnectTokenXTCI() {
        return connectTokenXTCI;
    }
}
