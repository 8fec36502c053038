/*
 * Supplies localized strings from a Java ResourceBundle and is identified by the locale's country
 * code; looking up an absent key returns null instead of throwing.
 */
package de.torviria.xsvg.calendar;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceBundleProvider implements ResourceProvider {

    public static ResourceProvider getDefault(Locale locale) {
        // Loads the calendar message bundle for the given locale.
        return new ResourceBundleProvider("de.torviria.xsvg.calendar.messages.calendar_messages", locale);
    }

    private final String id;
    private final ResourceBundle resources;

    public ResourceBundleProvider(String baseName) {
        this(baseName, Locale.getDefault());
    }

    public ResourceBundleProvider(String baseName, Locale locale) {
        // The id holds only the country, so two locales with the same country but different
        // languages share an id.
        this.id = locale.getCountry();
        this.resources = ResourceBundle.getBundle(baseName, locale);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getString(String key) {
        try {
            return resources.getString(key);
        } catch (MissingResourceException e) {
            // exception is handled by returning null value
            return null;
        }
    }

}
