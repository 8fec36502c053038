/*
 * The client-identifying header of a request, kept as seven wrapped elements in a fixed order from
 * 1 to 7. They can be set one by one, or all filled from an XTCIClientData through setClientData.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.xml.serializer.reflection.*;

@Root(name = "client_request")
public class ClientRequest implements java.io.Serializable {

    /**
     * Each field is an InnerElementInt or InnerElementString wrapper, not a raw value, so the
     * setters expect wrapper objects.
     */
    @Element(name = "keyaccount_id", order = 1)
    protected InnerElementInt keyaccountId;

    @Element(name = "client_id", order = 2)
    protected InnerElementInt clientId;

    @Element(name = "client_name", order = 3)
    protected InnerElementString clientName;

    @Element(name = "client_version", order = 4)
    protected InnerElementString clientVersion;

    @Element(name = "language", order = 5)
    protected InnerElementString language;

    @Element(name = "country", order = 6)
    protected InnerElementString country;

    @Element(name = "input_source", order = 7)
    protected InnerElementInt inputSource;

    /**
     * Fills the client elements from the client data.
     */
    public void setClientData(XTCIClientData client) {
        // The client must not be null. The four identity values are always wrapped anew, even when
        // a getter returns null.
        keyaccountId = new InnerElementInt(client.getKeyaccountId());
        clientId = new InnerElementInt(client.getClientId());
        clientName = new InnerElementString(client.getClientName());
        clientVersion = new InnerElementString(client.getClientVersion());
        // Language and country come from the Locale. For Locale.GERMANY that gives "de" and "DE".
        // With no locale, both fields keep whatever they held before; they are not cleared.
        if (client.getLocale() != null) {
            language = new InnerElementString(client.getLocale().getLanguage());
            country = new InnerElementString(client.getLocale().getCountry());
        }
        // The id of the input source is stored, not the object. With no input source, the old
        // value stays.
        if (client.getInputSource() != null) {
            inputSource = new InnerElementInt(client.getInputSource().getId());
        }
    }

    public InnerElementInt getKeyaccountId() {
        return keyaccountId;
    }

    public void setKeyaccountId(InnerElementInt keyaccountId) {
        this.keyaccountId = keyaccountId;
    }

    public InnerElementInt getClientId() {
        return clientId;
    }

    public void setClientId(InnerElementInt clientId) {
        this.clientId = clientId;
    }

    public InnerElementString getClientName() {
        return clientName;
    }

    public void setClientName(InnerElementString clientName) {
        this.clientName = clientName;
    }

    public InnerElementString getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(InnerElementString clientVersion) {
        this.clientVersion = clientVersion;
    }

    public InnerElementString getLanguage() {
        return language;
    }

    public void setLanguage(InnerElementString language) {
        this.language = language;
    }

    public InnerElementString getCountry() {
        return country;
    }

    public void setCountry(InnerElementString country) {
        this.country = country;
    }

    public InnerElementInt getInputSource() {
        return inputSource;
    }

    public void setInputSource(InnerElementInt inputSource) {
        this.inputSource = inputSource;
    }

}
