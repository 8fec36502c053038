/*
 * Lists the built-in holiday sets, each pairing a suffix with the locale of the country it belongs
 * to. Most constants are whole countries whose suffix is the lower-case country code. Regional
 * sets such as BAVARIA or QUEBEC give an explicit locale, which groups them under their country.
 * getHolidaysForCountry collects the sets for a country code, and isCountryHolidays compares the
 * suffix with the country code.
 */
package de.torviria.xsvg.calendar.holiday;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

public enum BuildInHolidays {

    ARGENTINA("ar"),
    AUSTRIA("at"),
    AUSTRALIA("au"),
    BAVARIA("bavarian", Locale.GERMANY),
    BELGIUM_DUTCH("BelgiumDutch", new Locale("nl", "BE")),
    BELGIUM_FRENCH("BelgiumFrench", new Locale("fr", "BE")),
    BELGIUM_WALLOON("BelgiumWalloon", new Locale("wln", "BE")),
    BRAZIL("br"),
    CANADA("ca"),
    CATALAN("catalan", new Locale("es", "ES")),

    SWITZERLAND("ch"),

    COLOMBIA("co"),
    CZECH_REPUBLIC("cz"),
    GERMANY("de"),
    DENMARK("dk"),
    ESTONIA("ee"),
    SPAIN("es"),
    FINLAND("fi"),
    FRANCE("fr"),

    SWITZERLAND_FRENCH("frswiss", new Locale("fr", "CH")),

    UNITED_KINGDOM("gb"),
    GREECE("gr"),
    GUATEMALA("gt"),
    HUNGARY("hu"),
    IRELAND("ie"),
    ISRAEL("il"),
    ICELAND("is"),
    ITALY("it"),
    JAPAN("ja", new Locale("ja", "JP")),
    LITHUANIA("lt"),
    MEXICO("mx"),
    NETHERLANDS("nl"),
    NORWAY("no"),
    NEW_ZEALAND("nz"),
    POLAND("pl"),
    PORTUGAL("pt"),
    PARAGUAY("py"),

    QUEBEC("quebec", new Locale("fr", "CA")),

    ROMANIA("ro"),
    RUSSIAN_FEDERATION("ru"),
    SWEDEN("se"),
    SLOVENIA("si"),

    SUEDTIROL("Suedtirol", new Locale("it", "IT")),

    THAILAND("th"),
    UKRAINE("ua"),
    UNITED_STATES("us"),
    URUGUAY("uy"),
    SOUTH_AFRICA("za");

    private String fileSuffix;

    private Locale country;

    private BuildInHolidays(String countryCode) {
        // Builds a country-only locale from the upper-cased code, so "de" becomes country DE with
        // no language.
        this(countryCode, new Locale("", countryCode.toUpperCase()));
    }

    public Locale getLocale() {
        return country;
    }

    private BuildInHolidays(String fileSuffix, Locale country) {
        this.fileSuffix = fileSuffix;
        this.country = country;
    }

    String getSuffix() {
        return fileSuffix;
    }

    /**
     * Returns the holidays of a country, including those for subdivisions of the country.
     *
     * @param countryCode
     *            as two letter country code
     * @return set of holidays
     */
    public static Set<BuildInHolidays> getHolidaysForCountry(String countryCode) {
        Set<BuildInHolidays> result = EnumSet.noneOf(BuildInHolidays.class);
        for (BuildInHolidays type : values()) {
            // Comparison is exact and case-sensitive against the locale country, which is
            // upper-case: "DE" matches both GERMANY and BAVARIA, while an unknown code gives an
            // empty set.
            if (type.country.getCountry().equals(countryCode)) {
                result.add(type);
            }
        }
        return result;
    }

    public boolean isCountryHolidays() {
        // Example: GERMANY compares "DE" with DE and is true; BAVARIA compares "BAVARIAN" with DE
        // and is false.
        return fileSuffix.toUpperCase().equals(country.getCountry());
    }
}
