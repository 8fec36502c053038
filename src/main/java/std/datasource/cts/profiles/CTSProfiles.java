/*
 * Holds a fixed, unmodifiable list of the known profiles, built once when the class loads.
 */
package std.datasource.cts.profiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.datasource.cts.Profile;

/**
 * All profiles a data source is checked against, weakest first.
 */
public final class CTSProfiles {
    private static final List<Profile> PROFILES;

    static {
        // Callers see the profiles in the order they are added here, so ProfileCRUDPath comes
        // before its serializable-transaction variant.
        List<Profile> p = new ArrayList<>();
        p.add(new ProfileCRUDPath());
        p.add(new ProfileCRUDPathTransactionSerializable());
        PROFILES = Collections.unmodifiableList(p);
    }

    /**
     * Private, so the class is used only through its static method.
     */
    private CTSProfiles() {
    }

    public static List<Profile> getProfiles() {
        return PROFILES;
    }
}
