/*
 * Looks up key account groups with SQL on a JDBC connection supplied by the caller: getEntries
 * runs one query and wraps each row in an immutable entry, and getEntry scans that list for a
 * locale, falling back from exact locale to same country to the generic entry. Nothing is cached,
 * so every getEntry call queries the table again, and both public methods are synchronized on the
 * provider.
 */
package de.brilaro.cewe.resources.provider.keyaccountgroupprovider;

import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the key account groups from the table keyaccount_groups (groupName, language, country,
 * keyaccountId, generic) of the resource database.
 */
public class ImplKeyaccountGroupProvider implements KeyaccountGroupProvider {
    /**
     * Owned by the caller and never closed here.
     */
    private final Connection mConnection;

    public ImplKeyaccountGroupProvider(Connection connection) throws SQLException {
        mConnection = connection;
    }

    private static final class ImplEntry implements Entry {
        private final int keyaccountId;
        private final Locale locale;
        private final boolean generic;

        ImplEntry(int keyaccountId, Locale locale, boolean generic) {
            this.keyaccountId = keyaccountId;
            this.locale = locale;
            this.generic = generic;
        }

        @Override
        public int getKeyaccountId() {
            return keyaccountId;
        }

        @Override
        public Locale getLocale() {
            return locale;
        }

        @Override
        public boolean isGeneric() {
            return generic;
        }
    }

    @Override
    public synchronized List<Entry> getEntries(String group) throws EntityNotFoundException {
        List<Entry> ret = new ArrayList<>();
        // Sorting by country, then language, fixes the order getEntry scans, so the first
        // qualifying entry in that order wins.
        try (PreparedStatement ps = mConnection.prepareStatement(
                "SELECT language, country, keyaccountId, generic FROM keyaccount_groups WHERE groupName=? ORDER BY country, language")) {
            ps.setString(1, group);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String language = rs.getString("language");
                    String country = rs.getString("country");
                    // NULL language or country columns become empty strings before the Locale is
                    // built.
                    ret.add(new ImplEntry(rs.getInt("keyaccountId"),
                            new Locale(language == null ? "" : language, country == null ? "" : country), rs.getBoolean("generic")));
                }
            }
        } catch (SQLException e) {
            // Database failures surface as EntityNotFoundException, with the SQLException as
            // cause.
            throw new EntityNotFoundException("key account group " + group, e);
        }
        // No rows counts as an unknown group, so a returned list is never empty.
        if (ret.isEmpty()) {
            throw new EntityNotFoundException("unknown key account group " + group);
        }
        return ret;
    }

    @Override
    public synchronized Entry getEntry(String group, Locale locale) throws EntityNotFoundException {
        Entry sameCountry = null;
        Entry generic = null;
        // Example with rows (AT, fr) and (DE, de, generic) and locale de_AT: there is no exact
        // match, so AT/fr is kept as sameCountry and DE/de as generic, and AT/fr is returned; for
        // de_CH no country matches and DE/de is returned.
        for (Entry e : getEntries(group)) {
            if (e.getLocale().getCountry().equalsIgnoreCase(locale.getCountry())) {
                if (e.getLocale().getLanguage().equalsIgnoreCase(locale.getLanguage())) {
                    return e;
                }
                if (sameCountry == null) {
                    sameCountry = e;
                }
            }
            if (e.isGeneric() && generic == null) {
                generic = e;
            }
        }
        if (sameCountry != null) {
            return sameCountry;
        }
        if (generic != null) {
            return generic;
        }
        throw new EntityNotFoundException("no key account of group " + group + " for " + locale);
    }
}
