/*
 * Builds the list of countries an address form offers and answers lookups by ISO code, name,
 * address or list position. The constructor fills one list and two lookup maps. It fills them
 * either from every CountryCode value, with names translated into the configured locale, or from
 * the article provider's countries. It then sorts the list by name and pairs each country with a
 * matching JVM locale. The getters only read this state, and nothing in this class changes it
 * after construction.
 */
package de.brilaro.cewe.applib.core.ui.form.model;

import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.TranslationProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.core.i18n.CountryCode;

import java.text.Collator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class is responsible for all available countries and their special behaviour (ZIP type, aso)
 */
public class FieldCountries {

    /**
     * Kept in display order by sortCountries, so getPosition, getNames and the fallback in
     * getDefault all depend on that order.
     */
    private List<Country> mCountries = new java.util.ArrayList<Country>();
    private Map<CountryCode, Country> mCountryByCountryCode = new HashMap<CountryCode, Country>();
    /**
     * Keyed by the displayed name. If two countries share a name, the one added later wins.
     */
    private Map<String, Country> mCountryByName = new HashMap<String, Country>();
    private Map<Country, Locale> mLocaleByCountry = new HashMap<Country, Locale>();
    private AddressLayoutProvider mAddressLayoutProvider;
    private TranslationProvider mTranslationProvider;
    private CountryCode mDefaultCountryCode;
    private Locale mDefaultLocale;

    /**
     * When the flag is true, every CountryCode becomes a country and no article data is used. When
     * it is false, any failure reading the article provider's countries is rethrown as a
     * RuntimeException carrying the original message.
     */
    public FieldCountries(UIController mUIController, boolean enforce_cc_instead_of_legacy) {
        CWMResources resources = mUIController.getCEWE().getModule(CWMResources.class);
        CWResources factory = resources.getFactory();
        mAddressLayoutProvider = factory.getAddressLayoutProvider();
        mTranslationProvider = factory.getTranslationProvider();
        CWMSetup.CWCSetup configuration = mUIController.getCEWE().getModule(CWMSetup.class).getConfiguration();
        mDefaultCountryCode = configuration.getCountryCode();
        mDefaultLocale = configuration.getLocale();
        if (enforce_cc_instead_of_legacy) {
            CountryCode[] ccs = CountryCode.values();
            for (CountryCode cc : ccs) {
                addFromCountryCode(cc);
            }
        } else {
            try {
                for (Country country : factory.getArticleProvider().getCountries()) {
                    add(country);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Failed to initialize field countries " + e.getMessage());
            }
        }
        // The order matters: sorting needs the filled list, and initLocaleByCountry needs
        // mCountryByCountryCode to be complete.
        sortCountries();
        initLocaleByCountry();
    }

    private void sortCountries() {
        final Collator comparator = Collator.getInstance(mDefaultLocale);
        // SECONDARY strength ignores case differences but still separates accented from unaccented
        // letters.
        comparator.setStrength(Collator.SECONDARY);

        java.util.Collections.sort(mCountries, (o1, o2) -> {
            return comparator.compare(o1.getName(), o2.getName());
        });
    }

    private void initLocaleByCountry() {
        Locale[] availableLocales = Locale.getAvailableLocales();
        for (Locale locale : availableLocales) {
            CountryCode cc = CountryCode.getByCode(locale.getCountry());
            Country c = mCountryByCountryCode.get(cc);
            if (c != null) {
                // When several available locales share a country, only the first one returned by
                // getAvailableLocales is kept.
                if (!mLocaleByCountry.containsKey(c)) {
                    mLocaleByCountry.put(c, locale);
                }
            }
        }
    }

    /**
     * Registers the country in the list and the lookup maps.
     *
     * @param country the country to add
     */
    private void add(Country country) {
        mCountries.add(country);
        // If a later country resolves to the same CountryCode, it replaces the earlier one in the
        // map, but both stay in the list.
        mCountryByCountryCode.put(CountryCode.getByCode(country.getId()), country);
        mCountryByName.put(country.getName(), country);
    }

    /**
     * Creates a country from the given country code with its name translated to the default locale.
     */
    private void addFromCountryCode(CountryCode cc) {
        Country country = new Country();
        country.setId(cc.getAlpha2());
        country.setName(mTranslationProvider.translate(cc, mDefaultLocale));
        country.setZipPattern(null);
        // Fails fast so that a missing translation never produces a nameless entry in the list or
        // the name map.
        if (country.getName() == null) {
            throw new RuntimeException("name is null to cc:" + cc + " locale: " + mDefaultLocale);
        }
        add(country);
    }

    public Locale getLocale(Country country) {
        Locale ret = mLocaleByCountry.get(country);
        if (ret == null) {
            // Countries that no available locale matched fall back to Locale.GERMANY.
            ret = Locale.GERMANY;
        }
        return ret;
    }

    public int getPosition(Country country) {
        // Returns -1 when the country is not in the list. The match uses Country's equals.
        return mCountries.indexOf(country);
    }

    /**
     * Gets you the default country as it is currently configured, or the first country if it is not available
     */
    public Country getDefault() {
        // If the configured code has no registered country, the first country in sorted order is
        // returned. The result is null only when the list is empty.
        Country ret = mCountryByCountryCode.get(mDefaultCountryCode);
        if (ret == null && !mCountries.isEmpty()) {
            ret = mCountries.get(0);
        }
        return ret;
    }


    /**
     * Gets you the country by its ISO code
     */
    public Country getByIso(String iso) {
        return mCountryByCountryCode.get(CountryCode.getByCode(iso));
    }

    /**
     * Returns the country which matches the (translated) country name.
     *
     * @param countryName The country name.
     * @return The country.
     */
    public Country getByName(String countryName) {
        return mCountryByName.get(countryName);
    }

    public Country getByAddress(Address address) {
        // Tries the ISO code first. The fallback by name only succeeds when the address text
        // equals a stored display name exactly.
        Country ret = getByIso(address.getIsoCountry());
        if (ret == null) {
            ret = getByName(address.getCountry());
        }
        return ret;
    }

    public Country getByAddress(de.brilaro.android.core.geo.Address address) {
        Country ret = getByIso(address.getCountryISO());
        if (ret == null) {
            ret = getByName(address.getCountry());
        }
        return ret;
    }

    /**
     * @return the simple list of names, for example to set it to a spinner adapter
     */
    public List<String> getNames() {
        List<String> ret = new java.util.ArrayList<String>(mCountries.size());
        for (Country c : mCountries) {
            ret.add(c.getName());
        }
        return ret;
    }

    public List<Country> getCountries() {
        // Returns the internal list itself, so a caller's changes would affect getPosition,
        // getNames and getDefault.
        return mCountries;
    }

}
