package de.brilaro.athentech.perfectlyclear;

import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;

/**
 * Correction preset for portraits.
 */
public interface SettingsPerfectlyClearBeautify extends SettingsPerfectlyClearDefault {
    @Override
    @DefineString("perfectlyclearbeautify")
    PropertyRead<String> filterId();
}
