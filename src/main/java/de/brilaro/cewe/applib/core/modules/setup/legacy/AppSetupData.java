/*
 * Holds the app's language, country, currency, partner, folder, customization, keyaccount and
 * last-locale settings as a Serializable bean. Values are set one by one through setters and read
 * back either as raw strings or as derived Locale and File objects. pullDebugInformation copies
 * every field as text into a map, and equals and hashCode both cover all ten fields, so two
 * instances holding the same values match and hash alike.
 */
package de.brilaro.cewe.applib.core.modules.setup.legacy;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public class AppSetupData
        implements Serializable {

    /**
     * Fixed stream version id; changing it or the declared fields changes the serialized form that
     * setupdata.bin is read with.
     */
    private static final long serialVersionUID = -2179528511919121873L;

    /**
     * Language and country codes are combined by getLocale; neither may be null there, because the
     * Locale constructor throws NullPointerException on null.
     */
    private String languageISOCode;
    private String currencyISOCode;
    private String countryISOCode;
    private String partnerCode;
    /**
     * Folder paths are kept as strings and wrapped in File by their getters; new File with a null
     * path throws NullPointerException, so these must be set before those getters run.
     */
    private String folderCache;
    private String folderProjects;
    private String customizationId;

    /**
     * The keyaccount to use for this app.
     */
    private int keyaccount;

    /**
     * Optional partner keyaccount
     */
    private Integer keyaccountPartner;

    /**
     * Kept as a plain string; nothing here parses it or ties it to getLocale.
     */
    private String lastSystemLocale;

    /**
     * Builds a new Locale on each call, e.g. codes de and DE give de_DE.
     */
    public Locale getLocale() {
        return new Locale(languageISOCode, countryISOCode);
    }

    /**
     * Returns a new File each time; no check is made that the folder exists.
     */
    public File getFolderCache() {
        return new File(folderCache);
    }

    public File getFolderProjects() {
        return new File(folderProjects);
    }

    public String getLanguageISOCode() {
        return languageISOCode;
    }

    public String getCountryISOCode() {
        return countryISOCode;
    }

    public String getCurrencyISOCode() {
        return currencyISOCode;
    }

    public String getPartnerCode() {
        return partnerCode;
    }

    public String getCustomizationId() {
        return customizationId;
    }

    public void setLanguageISOCode(String languageISOCode) {
        this.languageISOCode = languageISOCode;
    }

    public void setCountryISOCode(String countryISOCode) {
        this.countryISOCode = countryISOCode;
    }

    public void setCurrencyISOCode(String currencyISOCode) {
        this.currencyISOCode = currencyISOCode;
    }

    public void setPartnerCode(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public void setFolderCache(String folderCache) {
        this.folderCache = folderCache;
    }

    public void setFolderProjects(String folderProjects) {
        this.folderProjects = folderProjects;
    }

    public void setCustomizationId(String customizationId) {
        this.customizationId = customizationId;
    }

    public int getKeyaccount() {
        return keyaccount;
    }

    public void setKeyaccount(int keyaccount) {
        this.keyaccount = keyaccount;
    }

    public Integer getKeyaccountPartner() {
        return keyaccountPartner;
    }

    public void setKeyaccountPartner(Integer keyaccountPartner) {
        this.keyaccountPartner = keyaccountPartner;
    }

    public String getLastSystemLocale() {
        return lastSystemLocale;
    }

    public void setLastSystemLocale(String lastSystemLocale) {
        this.lastSystemLocale = lastSystemLocale;
    }

    /**
     * Puts every field into out under its own name, replacing any entries with the same keys;
     * string fields go in as they are, so unset ones become null values if the map accepts them.
     */
    public void pullDebugInformation(Map<String, String> out) {
        out.put("languageISOCode", languageISOCode);
        out.put("countryISOCode", countryISOCode);
        out.put("currencyISOCode", currencyISOCode);
        out.put("partnerCode", partnerCode);
        out.put("folderCache", folderCache);
        out.put("folderProjects", folderProjects);
        out.put("customizationId", customizationId);
        // Concatenating with the empty string turns both keyaccounts into text: 0 becomes 0 and an
        // unset partner keyaccount becomes the text null.
        out.put("keyaccount", "" + keyaccount);
        out.put("keyaccountPartner", "" + keyaccountPartner);
        out.put("lastSystemLocale", lastSystemLocale);
    }

    @Override
    public int hashCode() {
        // Each field multiplies the running value by 31 before adding its own hash, null counting
        // as 0; int overflow wraps around, and with every field unset the result is 31 to the
        // tenth power wrapped into an int.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((countryISOCode == null) ? 0 : countryISOCode.hashCode());
        result = prime * result + ((currencyISOCode == null) ? 0 : currencyISOCode.hashCode());
        result = prime * result + ((customizationId == null) ? 0 : customizationId.hashCode());
        result = prime * result + ((folderCache == null) ? 0 : folderCache.hashCode());
        result = prime * result + ((folderProjects == null) ? 0 : folderProjects.hashCode());
        // The primitive keyaccount adds its own value directly.
        result = prime * result + keyaccount;
        result = prime * result + ((keyaccountPartner == null) ? 0 : keyaccountPartner.hashCode());
        result = prime * result + ((languageISOCode == null) ? 0 : languageISOCode.hashCode());
        result = prime * result + ((partnerCode == null) ? 0 : partnerCode.hashCode());
        result = prime * result + ((lastSystemLocale == null) ? 0 : lastSystemLocale.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity shortcut first, then null and exact-class checks; comparing getClass means a
        // subclass instance never equals an AppSetupData.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AppSetupData other = (AppSetupData) obj;
        // Each field is compared null-safely: two nulls match, null against a value does not; the
        // same ten fields as in hashCode are used, keeping equal objects' hash codes equal.
        if (countryISOCode == null) {
            if (other.countryISOCode != null)
                return false;
        } else if (!countryISOCode.equals(other.countryISOCode))
            return false;
        if (currencyISOCode == null) {
            if (other.currencyISOCode != null)
                return false;
        } else if (!currencyISOCode.equals(other.currencyISOCode))
            return false;
        if (customizationId == null) {
            if (other.customizationId != null)
                return false;
        } else if (!customizationId.equals(other.customizationId))
            return false;
        if (folderCache == null) {
            if (other.folderCache != null)
                return false;
        } else if (!folderCache.equals(other.folderCache))
            return false;
        if (folderProjects == null) {
            if (other.folderProjects != null)
                return false;
        } else if (!folderProjects.equals(other.folderProjects))
            return false;
        // keyaccount is a primitive compared with !=, while keyaccountPartner below uses
        // Integer.equals and so compares boxed values by value.
        if (keyaccount != other.keyaccount)
            return false;
        if (keyaccountPartner == null) {
            if (other.keyaccountPartner != null)
                return false;
        } else if (!keyaccountPartner.equals(other.keyaccountPartner))
            return false;
        if (languageISOCode == null) {
            if (other.languageISOCode != null)
                return false;
        } else if (!languageISOCode.equals(other.languageISOCode))
            return false;
        if (partnerCode == null) {
            if (other.partnerCode != null)
                return false;
        } else if (!partnerCode.equals(other.partnerCode))
            return false;
        if (lastSystemLocale == null) {
            if (other.lastSystemLocale != null)
                return false;
        } else if (!lastSystemLocale.equals(other.lastSystemLocale))
            return false;
        return true;
    }
}
