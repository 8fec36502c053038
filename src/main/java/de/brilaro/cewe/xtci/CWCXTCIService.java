/*
 * Maps XTCI server and client settings onto string entries of a configuration backed by a
 * TypedMap, keyed by the public key constants. Single setters write one entry each.
 * getXTCIServerData and getXTCIClientData rebuild value objects from the entries and fall back to
 * live server data or null when entries are missing or unusable. setXTCIServerData,
 * setXTCIClientData and setXTCIClientStatistics write the same entries back, getDeclaredFields
 * supplies defaults and types for the declared keys, and clear removes the keys from the backing
 * map.
 */
package de.brilaro.cewe.xtci;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.i18n.UtilI8N;

import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.slf4j.LoggerFactory;

/**
 * This class adds no instance fields of its own; every getter and setter reads or writes an entry
 * of the backing map through getEntry.
 */
public class CWCXTCIService extends AbsCWConfigAbstraction {

    /**
     * Entries are addressed by these string values, not by the constant names, so renaming a
     * constant is harmless but changing a string moves the entry to a different key.
     */
    public static String XTCI_SERVER_DTD = "XTCI_SERVER_DTD";
    public static String XTCI_SERVER_URL = "XTCI_SERVER_URL";
    public static String XTCI_CLIENT_ID = "XTCI_CLIENT_ID";
    public static String XTCI_CLIENT_VERSION = "XTCI_CLIENT_VERSION";
    public static String XTCI_CLIENT_NAME = "XTCI_CLIENT_NAME";
    public static String XTCI_CLIENT_LOCALE = "XTCI_CLIENT_LOCALE";
    public static String XTCI_KEYACCOUNT_ID = "XTCI_KEYACCOUNT_ID";
    /**
     * The strings for software source, device information, install date, last update and campaign
     * lack the "STAT_" that their constant names carry; the stored key is the string as written.
     */
    public static String XTCI_CLIENT_STAT_SOFTWARESOURCE = "XTCI_CLIENT_SOFTWARESOURCE";
    public static String XTCI_CLIENT_STAT_DEVICEINFORMATION = "XTCI_CLIENT_DEVICEINFORMATION";
    public static String XTCI_CLIENT_STAT_INSTALLDATE = "XTCI_CLIENT_INSTALLDATE";
    public static String XTCI_CLIENT_STAT_LASTUPDATE = "XTCI_CLIENT_LASTUPDATE";
    /**
     * The distribution channel is written only by setXTCIClientStatistics and read only by
     * getXTCIClientStatistics, and getDeclaredFields declares no field for it.
     */
    public static String XTCI_CLIENT_STAT_DISTRIBUTION_CHANNEL = "XTCI_CLIENT_STAT_DISTRIBUTION_CHANNEL";
    /**
     * Shipping Group for XTC
     */
    public static String XTCI_CLIENT_MC_GENERIC_GROUP = "XTCI_CLIENT_MC_GENERIC_GROUP";
    /**
     * These OS, architecture, screen, CPU, RAM, disk and counter keys have no Field in
     * getDeclaredFields and are set only in bulk through setXTCIClientStatistics.
     */
    public static String XTCI_CLIENT_STAT_OS = "XTCI_CLIENT_STAT_OS";
    public static String XTCI_CLIENT_STAT_OS_VERSION = "XTCI_CLIENT_STAT_OS_VERSION";
    public static String XTCI_CLIENT_STAT_OS_ARCH = "XTCI_CLIENT_STAT_OS_ARCH";
    public static String XTCI_CLIENT_STAT_CLIENT_ARCH = "XTCI_CLIENT_STAT_CLIENT_ARCH";
    public static String XTCI_CLIENT_STAT_SCREEN_RES = "XTCI_CLIENT_STAT_SCREEN_RES";
    public static String XTCI_CLIENT_STAT_CPU_NAME = "XTCI_CLIENT_STAT_CPU_NAME";
    public static String XTCI_CLIENT_STAT_CPU_CORES = "XTCI_CLIENT_STAT_CPU_CORES";
    public static String XTCI_CLIENT_STAT_CPU_SPEED = "XTCI_CLIENT_STAT_CPU_SPEED";
    public static String XTCI_CLIENT_STAT_RAM = "XTCI_CLIENT_STAT_RAM";
    public static String XTCI_CLIENT_STAT_FREE_DISKSPACE = "XTCI_CLIENT_STAT_FREE_DISKSPACE";
    public static String XTCI_CLIENT_STAT_STARTUP_COUNTER = "XTCI_CLIENT_STAT_STARTUP_COUNTER";
    public static String XTCI_CLIENT_STAT_SHUTDOWN_COUNTER = "XTCI_CLIENT_STAT_SHUTDOWN_COUNTER";
    public static String XTCI_CLIENT_STAT_SCREEN_POINTS = "XTCI_CLIENT_STAT_SCREEN_POINTS";
    public static String XTCI_CLIENT_STAT_SCREEN_DPI = "XTCI_CLIENT_STAT_SCREEN_DPI";
    public static String XTCI_CLIENT_STAT_CAMPAIGN = "XTCI_CLIENT_CAMPAIGN";
    /**
     * @see de.brilaro.cewe.xtci.enums.InputSource#getId
     */
    public static String XTCI_CLIENT_INPUTSOURCE = "XTCI_CLIENT_INPUTSOURCE";

    /**
     * All entries this class touches live in the given TypedMap, reached through getEntry and, in
     * clear, getTypedMap.
     */
    public CWCXTCIService(final TypedMap typedMap) {
        super(typedMap);
    }

    /**
     * Returns a {@link XTCIServerData} Object wrapping the current values hold by this service.
     *
     * @return an {@link XTCIServerData} Object or the live server data if the stored values are not usable
     */
    public XTCIServerData getXTCIServerData() {
        try {

            // A missing or malformed stored URL throws here and lands in the catch below, so a bad
            // configuration yields the live server data instead of an exception.
            final URL dtd = new URL(getEntry(CWCXTCIService.XTCI_SERVER_DTD).getDerivedValue());
            final URL url = new URL(getEntry(CWCXTCIService.XTCI_SERVER_URL).getDerivedValue());
            return XTCIServerData.create(url, dtd);
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).warn("not able to fill server data", e);
            return XTCIServerData.createLive();
        }
    }

    public void setXTCIServerData(final XTCIServerData data) {
        // Both URLs are stored as their toString text, which getXTCIServerData turns back into
        // URLs with new URL.
        getEntry(CWCXTCIService.XTCI_SERVER_URL).setValue(data.getUrl().toString());
        getEntry(CWCXTCIService.XTCI_SERVER_DTD).setValue(data.getDtdUrl().toString());
    }

    public Integer getKeyaccount() {
        return getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger();
    }

    public void setKeyaccount(final int keyacc) {
        getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).setInteger(keyacc);
    }

    public void setLanguage(final String language) {
        // Only the language changes and the stored country is kept: with a stored locale of
        // language "de" and country "DE", setLanguage("en") stores "en_DE", the Locale.toString
        // form.
        final Locale old = UtilI8N.getLocaleFromString(getEntry(CWCXTCIService.XTCI_CLIENT_LOCALE).getDerivedValue());
        final Locale l = new Locale(language, old.getCountry());
        getEntry(CWCXTCIService.XTCI_CLIENT_LOCALE).setValue(l.toString());
    }

    public void setCountry(final String country) {
        // This mirrors setLanguage and keeps the stored language: a locale of "de" and "DE" with
        // setCountry("AT") is stored as "de_AT".
        final Locale old = UtilI8N.getLocaleFromString(getEntry(CWCXTCIService.XTCI_CLIENT_LOCALE).getDerivedValue());
        final Locale l = new Locale(old.getLanguage(), country);
        getEntry(CWCXTCIService.XTCI_CLIENT_LOCALE).setValue(l.toString());
    }

    /**
     * Sets the XTC Client Id to be given to the backend
     *
     * @param clientId the XTC Client Id to be set
     */
    public void setClientId(final int clientId) {
        getEntry(CWCXTCIService.XTCI_CLIENT_ID).setInteger(clientId);
    }

    public void setClientName(final String clientName) {
        getEntry(CWCXTCIService.XTCI_CLIENT_NAME).setValue(clientName);
    }

    public void setClientVersion(final String clientVersion) {
        getEntry(CWCXTCIService.XTCI_CLIENT_VERSION).setValue(clientVersion);
    }

    public void setSoftwareSource(final String source) {
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_SOFTWARESOURCE).setValue(source);
    }

    public void setDeviceInformation(final String deviceInformation) {
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_DEVICEINFORMATION).setValue(deviceInformation);
    }

    public void setInstallDate(final Date installDate) {
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_INSTALLDATE).setDate(installDate);
    }

    public void setLastUpdate(final Date lastUpdate) {
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_LASTUPDATE).setDate(lastUpdate);
    }

    public void setCampaign(final String campaign) {
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_CAMPAIGN).setValue(campaign);
    }

    public void setInputSource(final InputSource inputSource) {
        // The id is stored as decimal text, so an id of 3 becomes "3". getXTCIClientData reads it
        // back with getInteger and maps it through InputSource.fromId.
        getEntry(CWCXTCIService.XTCI_CLIENT_INPUTSOURCE).setValue("" + inputSource.getId());
    }

    public int getMulticustomerShippingGroup() {
        // getDeclaredFields declares this key as int with the default text "5".
        return getEntry(CWCXTCIService.XTCI_CLIENT_MC_GENERIC_GROUP).getInteger();
    }

    public void setMulticustomerShippingGroup(final int group) {
        getEntry(CWCXTCIService.XTCI_CLIENT_MC_GENERIC_GROUP).setInteger(group);
    }

    public XTCIClientData getXTCIClientData() {
        try {
            // Client data is built only when a key account and a client id exist. The key account
            // is checked on its raw value, the client id on its derived value, and both have a
            // null default in getDeclaredFields.
            if (getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getValue() == null || getEntry(CWCXTCIService.XTCI_CLIENT_ID).getDerivedValue() == null) {
                return null;
            }
            // The argument order must match createFully: key account, client id, name, version,
            // locale, input source, statistics.
            return XTCIClientData.createFully(getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(),
                    getEntry(CWCXTCIService.XTCI_CLIENT_ID).getInteger(), getEntry(CWCXTCIService.XTCI_CLIENT_NAME).getDerivedValue(),
                    getEntry(CWCXTCIService.XTCI_CLIENT_VERSION).getDerivedValue(), UtilI8N.getLocaleFromString(
                            getEntry(CWCXTCIService.XTCI_CLIENT_LOCALE).getDerivedValue()), InputSource.fromId(getEntry(CWCXTCIService.XTCI_CLIENT_INPUTSOURCE)
                            .getInteger()), getXTCIClientStatistics());
        } catch (Exception e) {
            // Any failure while reading or converting an entry, such as an input source id that
            // fromId rejects, is logged and reported to the caller as null.
            LoggerFactory.getLogger(getClass()).warn("not able to fill client data", e);
            return null;
        }
    }

    public XTCIClientData.Statistics getXTCIClientStatistics() {
        // Twenty entries are read as derived strings without conversion, so missing values pass
        // into Statistics exactly as getDerivedValue returns them.
        final String softwareSource = get(CWCXTCIService.XTCI_CLIENT_STAT_SOFTWARESOURCE);
        final String distributionChannel = get(CWCXTCIService.XTCI_CLIENT_STAT_DISTRIBUTION_CHANNEL);
        final String deviceInformation = get(CWCXTCIService.XTCI_CLIENT_STAT_DEVICEINFORMATION);
        final String os = get(CWCXTCIService.XTCI_CLIENT_STAT_OS);
        final String osVersion = get(CWCXTCIService.XTCI_CLIENT_STAT_OS_VERSION);
        final String osArch = get(CWCXTCIService.XTCI_CLIENT_STAT_OS_ARCH);
        final String clientArch = get(CWCXTCIService.XTCI_CLIENT_STAT_CLIENT_ARCH);
        final String screenRes = get(CWCXTCIService.XTCI_CLIENT_STAT_SCREEN_RES);
        final String cpuName = get(CWCXTCIService.XTCI_CLIENT_STAT_CPU_NAME);
        final String cpuCores = get(CWCXTCIService.XTCI_CLIENT_STAT_CPU_CORES);
        final String cpuSpeed = get(CWCXTCIService.XTCI_CLIENT_STAT_CPU_SPEED);
        final String ram = get(CWCXTCIService.XTCI_CLIENT_STAT_RAM);
        final String freeDisk = get(CWCXTCIService.XTCI_CLIENT_STAT_FREE_DISKSPACE);
        final String startupCounter = get(CWCXTCIService.XTCI_CLIENT_STAT_STARTUP_COUNTER);
        final String shutdownCounter = get(CWCXTCIService.XTCI_CLIENT_STAT_SHUTDOWN_COUNTER);
        final String installDate = get(CWCXTCIService.XTCI_CLIENT_STAT_INSTALLDATE);
        final String lastUpdate = get(CWCXTCIService.XTCI_CLIENT_STAT_LASTUPDATE);
        final String screenPoints = get(CWCXTCIService.XTCI_CLIENT_STAT_SCREEN_POINTS);
        final String screenDpi = get(CWCXTCIService.XTCI_CLIENT_STAT_SCREEN_DPI);
        // The campaign entry supplies the affiliate id, which the Statistics constructor takes as
        // its first argument, ahead of the software source.
        final String affiliateId = get(CWCXTCIService.XTCI_CLIENT_STAT_CAMPAIGN);
        return new XTCIClientData.Statistics(affiliateId, softwareSource, distributionChannel, deviceInformation, os, osVersion, osArch, clientArch,
                screenRes, cpuName,
                cpuCores,
                cpuSpeed, ram, freeDisk, startupCounter, shutdownCounter, installDate, lastUpdate, screenPoints, screenDpi);
    }

    /**
     * This helper keeps the twenty reads above short and always returns the derived value, never
     * the raw one.
     */
    private String get(final String entryKey) {
        return getEntry(entryKey).getDerivedValue();
    }

    public void setXTCIClientStatistics(final XTCIClientData.Statistics data) {
        // This is the inverse of getXTCIClientStatistics, writing the same twenty keys with
        // setString, so a read followed by a write leaves the entries unchanged in text.
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_SOFTWARESOURCE).setString(data.getSoftwareSource());
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_DISTRIBUTION_CHANNEL).setString(data.getDistributionChannel());
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_DEVICEINFORMATION).setString(data.getDevice());
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_OS).setString(data.getOs());
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_OS_VERSION).setString(data.getOsVersion());
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_OS_ARCH).setString(data.getOsArch());
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_CLIENT_ARCH).setString(data.getClientArch());
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_SCREEN_RES).setString(data.getScreenResolution());
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_CPU_NAME).setString(data.getCpuName());
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_CPU_CORES).setString(data.getCpuCores());
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_CPU_SPEED).setString(data.getCpuSpeed());
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_RAM).setString(data.getRam());
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_FREE_DISKSPACE).setString(data.getFreeDiskspace());
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_STARTUP_COUNTER).setString(data.getStartupCounter());
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_SHUTDOWN_COUNTER).setString(data.getShutdownCounter());
        // Here the dates go in as text through setString, while setInstallDate and setLastUpdate
        // write them through setDate.
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_INSTALLDATE).setString(data.getInstallDate());
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_LASTUPDATE).setString(data.getLastUpdate());
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_SCREEN_POINTS).setString(data.getScreenPoints());
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_SCREEN_DPI).setString(data.getScreenDpi());
        // The affiliate id is written back to the campaign key, matching the read in
        // getXTCIClientStatistics.
        getEntry(CWCXTCIService.XTCI_CLIENT_STAT_CAMPAIGN).setString(data.getAffiliateId());
    }

    public void setXTCIClientData(final XTCIClientData data) {
        // The key account and client id are written first; getXTCIClientData needs both to be
        // non-null before it returns data.
        getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).setInteger(data.getKeyaccountId());
        getEntry(CWCXTCIService.XTCI_CLIENT_ID).setInteger(data.getClientId());
        getEntry(CWCXTCIService.XTCI_CLIENT_NAME).setString(data.getClientName());
        getEntry(CWCXTCIService.XTCI_CLIENT_VERSION).setString(data.getClientVersion());
        // The locale is stored in Locale.toString form, the same form setLanguage and setCountry
        // produce.
        getEntry(CWCXTCIService.XTCI_CLIENT_LOCALE).setString(data.getLocale().toString());
        getEntry(CWCXTCIService.XTCI_CLIENT_INPUTSOURCE).setInteger(data.getInputSource().getId());
        // Statistics come last and go through the bulk setter, so both write paths keep the same
        // keys.
        setXTCIClientStatistics(data.getStatistics());
    }

    @Override
    public String getAbstractionName() {
        return "XTCIService";
    }

    @Override
    protected Field[] getDeclaredFields() {
        // The server URLs default to the live server data, the locale to the JVM default locale,
        // both dates to "0", the input source to the INTERNET id and the shipping group to "5";
        // the key account, client id, name, version and the other declared keys have no default.
        return new Field[]{
                new Field(CWCXTCIService.XTCI_SERVER_DTD, XTCIServerData.createLive().getDtdUrl().toString(), URL.class, "The URL for the XTCI-DTD"),
                new Field(CWCXTCIService.XTCI_SERVER_URL, XTCIServerData.createLive().getUrl().toString(), URL.class, "The base URL for XTCI"),
                new Field(CWCXTCIService.XTCI_KEYACCOUNT_ID, null, int.class, null),
                new Field(CWCXTCIService.XTCI_CLIENT_ID, null, int.class, null),
                new Field(CWCXTCIService.XTCI_CLIENT_NAME, null, String.class, null),
                new Field(CWCXTCIService.XTCI_CLIENT_VERSION, null, String.class, null),
                new Field(CWCXTCIService.XTCI_CLIENT_LOCALE, Locale.getDefault().toString(), Locale.class, null),
                new Field(CWCXTCIService.XTCI_CLIENT_STAT_SOFTWARESOURCE, null, String.class, null),
                new Field(CWCXTCIService.XTCI_CLIENT_STAT_DEVICEINFORMATION, null, String.class, null),
                new Field(CWCXTCIService.XTCI_CLIENT_STAT_INSTALLDATE, "0", Date.class, null),
                new Field(CWCXTCIService.XTCI_CLIENT_STAT_LASTUPDATE, "0", Date.class, null),
                new Field(CWCXTCIService.XTCI_CLIENT_STAT_CAMPAIGN, null, String.class, null),
                new Field(CWCXTCIService.XTCI_CLIENT_INPUTSOURCE, Integer.toString(InputSource.INTERNET.getId()), String.class, null),
                new Field(CWCXTCIService.XTCI_CLIENT_MC_GENERIC_GROUP, "5", int.class, null)};
    }

    /**
     * The entries are removed from the underlying TypedMap, so other holders of the same map see
     * them gone.
     */
    public void clear() {
        // The keys come from getKeys on this abstraction, and each one is removed by name.
        for (final String key : getKeys()) {
            getTypedMap().remove(key);
        }
    }
}
