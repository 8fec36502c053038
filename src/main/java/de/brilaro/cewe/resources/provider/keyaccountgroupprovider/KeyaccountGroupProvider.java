/*
 * Declares the lookup of key accounts by group and locale: getEntries lists a group's entries, and
 * getEntry chooses one of them, so a caller holding a group name and the user's locale gets a
 * single key account id. Both declare EntityNotFoundException for lookups that find nothing.
 */
package de.brilaro.cewe.resources.provider.keyaccountgroupprovider;

import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.List;
import java.util.Locale;

/**
 * The key account groups of the resource database: for a group (e.g. the app's brand), the key
 * account to use per country and language.
 */
public interface KeyaccountGroupProvider {

    /**
     * A key account of a group for a locale; a generic entry is the group's key account for
     * countries without their own.
     */
    interface Entry {
        int getKeyaccountId();

        Locale getLocale();

        boolean isGeneric();
    }

    /**
     * All entries of the group; throws if the group is unknown.
     */
    List<Entry> getEntries(String group) throws EntityNotFoundException;

    /**
     * The entry of the group for the locale: the one with the same country and language, else
     * the same country, else the group's generic entry.
     */
    Entry getEntry(String group, Locale locale) throws EntityNotFoundException;
}
