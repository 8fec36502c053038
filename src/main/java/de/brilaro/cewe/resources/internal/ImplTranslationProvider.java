/*
 * Looks up country names in a given language from two SQL tables: one holds translated names by
 * language and country, the other the languages used in each country. Both statements are prepared
 * once in the constructor and shared, so every method here is synchronized. translateToNative
 * picks one of the country's languages and passes it to translate. translate falls back to the
 * country's own name when no row exists, while SQL errors are rethrown as RuntimeException.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.resources.TranslationProvider;
import de.brilaro.core.i18n.CountryCode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;

public class ImplTranslationProvider implements TranslationProvider {
  private Connection connection;
  private PreparedStatement translatedCountry;
  private PreparedStatement languagesInCountry;

  public ImplTranslationProvider(Connection connection) throws SQLException {
    this.connection = connection;
    translatedCountry = connection.prepareStatement("SELECT value FROM translated_countries WHERE language = ? AND country = ?");
    languagesInCountry = connection.prepareStatement("SELECT language FROM languages_in_countries WHERE country = ?");
  }

  @Override
  public synchronized String translate(CountryCode countryCode, Locale locale) {
    try {

      // Index 1 is the language and index 2 the alpha-2 code, matching the query's placeholders;
      // the order of the set calls does not matter.
      translatedCountry.setString(2, countryCode.getAlpha2());
      translatedCountry.setString(1, locale.getLanguage());
      ResultSet rs = translatedCountry.executeQuery();
      try {
        if (rs.next()) {
          // Only the first matching row is used.
          return rs.getString(1);
        }
      } finally {
        rs.close();
      }
    } catch (SQLException e) {
      throw new RuntimeException("unexpected", e);
    }
    LoggerFactory.getLogger(getClass()).warn("Translate not found! to:"+countryCode.getName()+" locale:"+locale);
    // A missing row falls back to the country's name, so this path never returns null.
    return countryCode.getName();
  }


  public synchronized List<String> getLanguagesInCountry(CountryCode countryCode) {
    try {
      languagesInCountry.setString(1, countryCode.getAlpha2());
      ResultSet rs = languagesInCountry.executeQuery();
      try {
        List<String> list = new ArrayList<>();
        while (rs.next()) {
          list.add(rs.getString(1));
        }
        return list;
      } finally {
        rs.close();
      }
    } catch (SQLException e) {
      throw new RuntimeException("unexpected", e);
    }
  }

  @Override
  public synchronized String translateToNative(CountryCode countryCode, Locale defaultLanguage) {
    List<String> languagesInCountry = getLanguagesInCountry(countryCode);
    // With no languages the country name is returned; with one, that language is used; with
    // several, the caller's language wins, then en, then fr, then the first listed.
    switch (languagesInCountry.size()) {
      case 0: {
        LoggerFactory.getLogger(getClass()).warn("the country has no languages at all: " + countryCode);
        return countryCode.getName();
      }
      case 1: {
        String name = translate(countryCode, new Locale(languagesInCountry.get(0)));
        // translate returns null only when the stored value itself is null, because a missing row
        // already falls back to the name.
        if (name == null) {
          LoggerFactory.getLogger(getClass()).warn("is a language " + languagesInCountry.get(0) + " in country " + countryCode + " but not translateable");
          return countryCode.getName();
        }
        return name;
      }
      default: {
        // Only the language part of defaultLanguage is compared, e.g. de_CH matches 'de'.
        if (languagesInCountry.contains(defaultLanguage.getLanguage())) {
          String name = translate(countryCode, new Locale(defaultLanguage.getLanguage()));
          if (name == null) {
            // With several languages a null translation raises InternalError, unlike the
            // single-language case, which falls back to the name.
            throw new InternalError("is a hinted language " + defaultLanguage.getLanguage() + " in country " + countryCode + " but not translateable");
          }
          return name;
        }

        if (languagesInCountry.contains("en")) {
          String name = translate(countryCode, new Locale("en"));
          if (name == null) {
            throw new InternalError("en is defined in country " + countryCode + " but not translateable");
          }
          return name;
        }
        if (languagesInCountry.contains("fr")) {
          String name = translate(countryCode, new Locale("fr"));
          if (name == null) {
            throw new InternalError("fr is defined in country " + countryCode + " but not translateable");
          }
          return name;
        }

        String name = translate(countryCode, new Locale(languagesInCountry.get(0)));
        if (name == null) {
          throw new InternalError("is a language " + languagesInCountry.get(0) + " in country " + countryCode + " but not translateable");

        }
        return name;
      }
    }
  }
}
