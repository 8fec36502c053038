/*
 * Plain mapping of the default_settings element: three float font sizes read from attributes, for
 * the cover, regular pages and back.
 */
package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "default_settings")
public class DS_CalendarDefaultSettings {

    @Attribute(name = "font_size_cover")
    private float fontSizeCover;

    @Attribute(name = "font_size_page")
    private float fontSizePage;

    /**
     * DS_CalendarV1 exposes the cover and page sizes through getFontSizeCover and getFontSizePage
     * but has no accessor for this back size.
     */
    @Attribute(name = "font_size_back")
    private float fontSizeBack;


    public float getFontSizeCover() {
        return fontSizeCover;
    }

    public void setFontSizeCover(float fontSizeCover) {
        this.fontSizeCover = fontSizeCover;
    }

    public float getFontSizePage() {
        return fontSizePage;
    }

    public void setFontSizePage(float fontSizePage) {
        this.fontSizePage = fontSizePage;
    }

    public float getFontSizeBack() {
        return fontSizeBack;
    }

    public void setFontSizeBack(float fontSizeBack) {
        this.fontSizeBack = fontSizeBack;
    }
}
