/*
 * Country name lookup, either in a requested locale or in the country's own language with a
 * default language passed along.
 */
package de.brilaro.cewe.resources;

import de.brilaro.core.i18n.CountryCode;

import java.util.Locale;

/**
 * Names of countries in other languages, from the resource database.
 */
public interface TranslationProvider {
    String translate(CountryCode countryCode, Locale locale);

    String translateToNative(CountryCode countryCode, Locale defaultLanguage);
}
