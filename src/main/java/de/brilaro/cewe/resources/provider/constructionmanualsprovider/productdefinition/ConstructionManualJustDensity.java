/*
 * Binds a manual element that carries only density information and answers the ProductionDensity
 * queries from it. Each getter tries its sources in a fixed order. An explicit density element
 * wins whenever it is present, and its values are read in DotsPerTenthsOfAMillimeter. Otherwise
 * the yellow and green thresholds are parsed from the editor element's density, and the production
 * density comes from the production element. When neither the density element nor an editor
 * density is present, yellow and green both fall back to 90 dots per inch.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "manual")
@Deprecated
public class ConstructionManualJustDensity implements ProductionDensity {

    /**
     * Optional; when it is absent, every getter below moves on to its fallback source.
     */
    @Element
    private Density density;

    /**
     * Only consulted for the yellow and green thresholds, never for the production density.
     */
    @Element(name = "editor")
    private EditorJustDensity editorSettings;

    // fallback for the production density when no density element is declared
    @Element
    private Production production;

    public Density getDensity() {
        return density;
    }

    public void setDensity(Density density) {
        this.density = density;
    }

    @Override
    public de.brilaro.core.graphics.Density getProductionDensity() {
        if (density != null) {
            return new de.brilaro.core.graphics.Density(density.getProduction(),
                    de.brilaro.core.graphics.Density.UnitDensity.DotsPerTenthsOfAMillimeter);
        }
        return production.getPrintDensity();
    }

    @Override
    public de.brilaro.core.graphics.Density getYellowAboveDensity() {
        if (density != null) {
            return new de.brilaro.core.graphics.Density(density.getYellowAbove(),
                    de.brilaro.core.graphics.Density.UnitDensity.DotsPerTenthsOfAMillimeter);
        }
        if (editorSettings != null && editorSettings.getDensity() != null) {
            return de.brilaro.core.graphics.Density.parseDensity(editorSettings.getDensity().getYellowAbove());
        }
        return new de.brilaro.core.graphics.Density(90.0, de.brilaro.core.graphics.Density.UnitDensity.DotsPerInch);
    }

    @Override
    public de.brilaro.core.graphics.Density getGreenDensity() {
        if (density != null) {
            return new de.brilaro.core.graphics.Density(density.getGreenAbove(),
                    de.brilaro.core.graphics.Density.UnitDensity.DotsPerTenthsOfAMillimeter);
        }
        if (editorSettings != null && editorSettings.getDensity() != null) {
            return de.brilaro.core.graphics.Density.parseDensity(editorSettings.getDensity().getGreenAbove());
        }
        return new de.brilaro.core.graphics.Density(90.0, de.brilaro.core.graphics.Density.UnitDensity.DotsPerInch);
    }
}
