/*
 * Holds one font file's family, resource name and raw numeric weight and slant, and turns the
 * numbers into FontStyle values only when they are asked for.
 */
package de.brilaro.cewe.resources.provider.fontsprovider.impl;

import com.brilaro.wdg.FontStyle;

import de.brilaro.cewe.resources.provider.fontsprovider.FontsProvider;

/**
 * A font file, with weight and slant given by their numeric values (e.g. 700 and 0).
 */
public class FontDefinitionImpl implements FontsProvider.FontDefinition {
    private final String family;
    private final String resName;
    private final int weight;
    private final int slant;

    public FontDefinitionImpl(String family, String resName, int weight, int slant) {
        this.family = family;
        this.resName = resName;
        this.weight = weight;
        this.slant = slant;
    }

    @Override
    public String getFamily() {
        return family;
    }

    @Override
    public String getResName() {
        return resName;
    }

    @Override
    public FontStyle.Weight getWeight() {
        // Converted anew on each call through FontStyle.Weight.getByValue, so the int given to the
        // constructor is not looked at until this runs; getSlant below works the same way with
        // FontStyle.Slant.
        return FontStyle.Weight.getByValue(weight);
    }

    @Override
    public FontStyle.Slant getSlant() {
        return FontStyle.Slant.getByValue(slant);
    }
}
