package de.brilaro.athentech.perfectlyclear;

import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;

/**
 * Correction preset for dark photos.
 */
public interface SettingsPerfectlyClearFixDark extends SettingsPerfectlyClearDefault {
    @Override
    @DefineString("perfectlyclearfixdark")
    PropertyRead<String> filterId();
}
