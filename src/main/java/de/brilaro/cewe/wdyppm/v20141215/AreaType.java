package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.core.lang.NotYetImplementedException;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists all possible area types, which can be accessed by their names: Image, ImageSamsung, .. etc.
 */
public enum AreaType {
    Image(AreaImage.class),

    /**
     * A samsung image which supports any samsung abstractions.
     */
    ImageSamsung(AreaImageSamsung.class, AreaImage.class),

    /**
     * A simple rich text html.
     */
    Html(AreaHtml.class),

    /**
     * A rich text html which supports addresses.
     */
    HtmlWithAddress(AreaHtmlWithAddress.class),

    /**
     * A vector image.
     */
    SVG(AreaSVG.class),

    /**
     * A vector image for calendarium.
     */
    SVGCalendarium(AreaSVGCalendarium.class),

    /**
     * A production background.
     */
    ProductionBackground(AreaProductionBackground.class);

    private final Class<?>[] abstraction;

    /**
     * Keys are the constant names, because toString is not overridden. Lookup is therefore
     * case-sensitive, and an unknown or null name returns null.
     */
    private static final Map<String, AreaType> stringToEnum = new HashMap<String, AreaType>();

    static { // Initialize map from constant name to enum constant
        for (AreaType t : values()) {
            stringToEnum.put(t.toString(), t);
        }
    }

    /**
     * Returns the instance from its name.
     *
     * @param symbol
     * @return
     */
    public static AreaType fromString(String symbol) {
        return stringToEnum.get(symbol);
    }

    /*
     * List of implemented Abstractions for that Area-type.
     */
    AreaType(Class<?>... abstractions) {
        this.abstraction = abstractions;
    }

    /**
     * Returns true, if this Area has the given abstraction.
     *
     * @param shouldBePresent must be true, false is not implemented
     * @return true, if this area type lists the given abstraction
     */
    public boolean hasAbstraction(Class<?> abstractionClass, boolean shouldBePresent) {
        // Only presence checks are supported. Passing false always throws.
        if (!shouldBePresent) {
            throw new NotYetImplementedException("because of performance reasons");
        }
        // Identity comparison, so subinterfaces and superinterfaces do not match unless they are
        // listed.
        for (Class<?> clazz : abstraction) {
            if (clazz == abstractionClass) {
                return true;
            }
        }
        return false;
    }
}
