/*
 * Maps one style element of a calendar, holding colour, font and flag attributes through which
 * DS_CalendarV1 filters and selects styles.
 */
package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "style")
public class DS_CalendarStyleV1 {

    /**
     * The "default" attribute; DS_CalendarV1 collects styles with this set in getDefaultStyles and
     * takes font families only from such styles.
     */
    @Attribute(name = "default")
    private boolean defaultValue;

    @Attribute(name = "global_styles")
    private boolean globalStyles;

    @Attribute(name = "name")
    private String name;

    /**
     * Attribute and accessor names differ: background_color is reached through getColorBg and
     * setColorBg, text_color_1 and text_color_2 through getColorText1 and getColorText2.
     */
    @Attribute(name = "background_color")
    private String color;

    @Attribute(name = "text_color_1")
    private String text1;

    @Attribute(name = "text_color_2")
    private String text2;

    @Attribute(name = "font_family_page")
    private String fontFamilyPage;

    @Attribute(name = "font_family_cover")
    private String fontFamilyCover;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isGlobalStyles() {
        return globalStyles;
    }

    public void setGlobalStyles(boolean globalStyles) {
        this.globalStyles = globalStyles;
    }

    /**
     * DS_CalendarV1.getAllStyles keeps only styles where this is non-null, and
     * getStyleBySelectedBackground matches a selected background against it.
     */
    public String getColorBg() {
        return color;
    }

    public void setColorBg(String color) {
        this.color = color;
    }

    public String getColorText1() {
        return text1;
    }

    public void setColorText1(String text1) {
        this.text1 = text1;
    }

    public String getColorText2() {
        return text2;
    }

    public void setColorText2(String text2) {
        this.text2 = text2;
    }

    public String getFontFamilyPage() {
        return fontFamilyPage;
    }

    public void setFontFamilyPage(String fontFamilyPage) {
        this.fontFamilyPage = fontFamilyPage;
    }

    public String getFontFamilyCover() {
        return fontFamilyCover;
    }

    public void setFontFamilyCover(String fontFamilyCover) {
        this.fontFamilyCover = fontFamilyCover;
    }
}
