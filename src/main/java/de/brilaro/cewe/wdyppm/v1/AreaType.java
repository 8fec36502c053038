/*
 * Lists the kinds of area and tags each with the interfaces it stands for. Image carries four tags
 * and every other kind carries one. fromString finds a kind by its constant name, and
 * hasAbstraction tests whether a given interface is among a kind's tags.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.NotYetImplementedException;

import java.util.HashMap;
import java.util.Map;

public enum AreaType {

    Image(AreaImage.class, AreaBorder.class, ProjectResourceAccess.ResourceHolder.class, AreaDecoration.class),
    Drawing(AreaDrawing.class),
    Html(AreaHtml.class),
    HtmlWithAddress(AreaHtmlWithAddress.class),
    SVG(AreaSVG.class),
    SVGCalendarium(AreaSVGCalendarium.class),
    ProductionBackground(AreaProductionBackground.class);

    private static final Map<String, AreaType> stringToEnum =
            new HashMap<>();
    static {
        for (AreaType value : values()) {
            stringToEnum.put(value.toString(), value);
        }
    }

    private final Class<?>[] abstraction;

    /**
     * The static block fills this map from toString, which here equals the constant name, so
     * "HtmlWithAddress" gives HtmlWithAddress. Lookups are case-sensitive, and an unknown string
     * or null gives null.
     */
    public static AreaType fromString(String string) {
        return stringToEnum.get(string);
    }

    private AreaType(Class<?>... abstraction) {
        this.abstraction = abstraction;
    }

    /**
     * @param type       to check
     * @param slowButRel if you want to use a slow but reliable implementation then this is true.
     */
    public boolean hasAbstraction(Class<?> type, boolean slowButRel) {
        // Only the reliable path exists, so passing false always throws.
        if (!slowButRel) {
            throw new NotYetImplementedException("because of performance reasons");
        }

        // This matches by class identity and not by subtyping.
        // Image.hasAbstraction(AreaBorder.class, true) is true, but
        // Image.hasAbstraction(AreaBase.class, true) is false even though AreaImage extends
        // AreaBase.
        for (Class<?> cl : abstraction) {
            if (cl == type) {
                return true;
            }
        }

        return false;
    }
}
