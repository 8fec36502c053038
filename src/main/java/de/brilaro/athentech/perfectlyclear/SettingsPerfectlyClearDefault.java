package de.brilaro.athentech.perfectlyclear;

/**
 * The settings of the automatic photo correction; the contract (exposure, tint, vibrancy, contrast, sharpen, skin
 * tone, ...) is the one of the product model's project files.
 */
public interface SettingsPerfectlyClearDefault extends de.brilaro.cewe.mcfwdyV47.SettingsPerfectlyClearDefault {
}
