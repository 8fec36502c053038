/*
 * Holds the three float attributes of a density element: production, yellowAbove and greenAbove.
 * ConstructionManualJustDensity and the photobook manual read them. Only the getters are public,
 * so code outside this package cannot change the values once they are parsed.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "density")
@Deprecated
public class Density {

    @Attribute
    private float production;

    @Attribute
    private float yellowAbove;

    @Attribute
    private float greenAbove;

    public Density(float production, float yellowAbove, float greenAbove) {
        this.production = production;
        this.yellowAbove = yellowAbove;
        this.greenAbove = greenAbove;
    }

    /**
     * Leaves all three values at 0 until they are set.
     */
    public Density() {

    }

    public float getProduction() {
        return production;
    }

    public float getYellowAbove() {
        return yellowAbove;
    }

    public float getGreenAbove() {
        return greenAbove;
    }

    void setProduction(float production) {
        this.production = production;
    }

    void setYellowAbove(float yellowAbove) {
        this.yellowAbove = yellowAbove;
    }

    void setGreenAbove(float greenAbove) {
        this.greenAbove = greenAbove;
    }
}
