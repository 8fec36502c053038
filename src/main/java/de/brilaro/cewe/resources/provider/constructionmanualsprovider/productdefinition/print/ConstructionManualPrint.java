/*
 * Reads a photo print definition. Width and height are unit strings parsed on each getter call,
 * and a density child carries only the yellow threshold.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print;

import com.brilaro.wdg.Scalar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The construction manual of a photo print: its size and the density thresholds.
 */
@Root(name = "definition")
public class ConstructionManualPrint {
    @Attribute
    private String width;
    @Attribute
    private String height;
    @Element
    private Density density;

    public Scalar<Scalar.UnitLength> getWidth() {
        return Scalar.UnitLength.parseLength(width);
    }

    public Scalar<Scalar.UnitLength> getHeight() {
        return Scalar.UnitLength.parseLength(height);
    }

    /**
     * The nested Density class is not de.brilaro.core.graphics.Density. It holds a plain float
     * with no unit string, unlike the density strings parsed elsewhere.
     */
    public Density getDensity() {
        return density;
    }

    /**
     * The density above which a photo's resolution counts as acceptable, in dots per millimeter.
     */
    @Root(name = "density")
    public static class Density {
        @Attribute
        private float yellowAbove;

        public float getYellowAbove() {
            return yellowAbove;
        }
    }
}
