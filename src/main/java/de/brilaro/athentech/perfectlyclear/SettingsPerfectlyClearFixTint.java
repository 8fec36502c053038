package de.brilaro.athentech.perfectlyclear;

import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;

/**
 * Correction preset for photos with a colour cast.
 */
public interface SettingsPerfectlyClearFixTint extends SettingsPerfectlyClearDefault {
    @Override
    @DefineString("perfectlyclearfixtint")
    PropertyRead<String> filterId();
}
