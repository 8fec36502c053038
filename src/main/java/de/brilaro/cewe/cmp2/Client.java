/*
 * Holds the app's identity toward CMP as an unchangeable value. Every field is final and set once,
 * either from the arguments or from another Client. The copy constructor takes the other
 * instance's field values one by one, so both Clients refer to the same CWVersion object.
 */
package de.brilaro.cewe.cmp2;

/**
 * The app as a client of the CMP service: api key, client name and version, device name and
 * trading partner (keyaccount) id.
 */
public class Client {
    private final String apiAccessKey;
    private final String clientName;
    private final CWVersion version;
    private final String deviceName;
    private final int tradingPartnerId;

    public Client(String apiAccessKey, String clientName, CWVersion version, String deviceName, int tradingPartnerId) {
        this.apiAccessKey = apiAccessKey;
        this.clientName = clientName;
        this.version = version;
        this.deviceName = deviceName;
        this.tradingPartnerId = tradingPartnerId;
    }

    /**
     * Copies field values only; version is passed as the same reference.
     */
    public Client(Client other) {
        this(other.apiAccessKey, other.clientName, other.version, other.deviceName, other.tradingPartnerId);
    }

    public String getApiAccessKey() {
        return apiAccessKey;
    }

    public String getClientName() {
        return clientName;
    }

    public CWVersion getVersion() {
        return version;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getTradingPartnerId() {
        return tradingPartnerId;
    }
}
