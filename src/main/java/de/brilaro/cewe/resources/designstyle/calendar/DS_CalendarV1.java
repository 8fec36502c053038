package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

@Root(name = "DS_Calendar")
public class DS_CalendarV1 {

    @Attribute
    private String id;

    @Attribute
    private String path;

    @ElementList(entry = "pages")
    private List<DS_CalendarPagesV1> pages;

    @Element
    private DS_CalendarStylesV1 styles;

    @Element(name = "default_settings")
    private DS_CalendarDefaultSettings defaultSettings;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<DS_CalendarPagesV1> getPages() {
        return pages;
    }

    public void setPages(List<DS_CalendarPagesV1> pages) {
        this.pages = pages;
    }

    public DS_CalendarStylesV1 getStyles() {
        return styles;
    }

    public void setStyles(DS_CalendarStylesV1 styles) {
        this.styles = styles;
    }

    public DS_CalendarPageV1 getDefaultCoverPage() {
        return getDefaultPage(DS_CalendarPagesV1.TYPE_COVER);
    }

    public DS_CalendarPageV1 getDefaultNormalPage() {
        return getDefaultPage(DS_CalendarPagesV1.TYPE_NORMAL_PAGE);
    }

    public DS_CalendarPageV1 getDefaultBackPage() {
        return getDefaultPage(DS_CalendarPagesV1.TYPE_BACK);
    }

    /**
     * Looks through every group of the given type, not just the first, and returns the first page
     * flagged default. Example: groups [cover (no default), normalpage (p1, p2 default),
     * normalpage (p3 default)] with TYPE_NORMAL_PAGE yield p2, and with TYPE_BACK yield null. A
     * group with a null type throws NullPointerException.
     */
    private DS_CalendarPageV1 getDefaultPage(String pageType) {
        for (DS_CalendarPagesV1 ds_calendarPagesV1 : this.pages) {
            if (ds_calendarPagesV1.getType().equals(pageType)) {
                for (DS_CalendarPageV1 ds_calendarPageV1 : ds_calendarPagesV1.getPages()) {
                    if (ds_calendarPageV1.isDefaultLayout()) {
                        return ds_calendarPageV1;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Decides on the first normalpage group alone: its calendar value is returned unless it is
     * empty, and later normalpage groups are never looked at. Example: groups [cover (calendar
     * "x"), normalpage (calendar "")] give null.
     */
    public String getCalendar() {
        for (DS_CalendarPagesV1 ds_calendarPagesV1 : this.pages) {
            if (ds_calendarPagesV1.getType().equals(DS_CalendarPagesV1.TYPE_NORMAL_PAGE)) {
                if (!"".equals(ds_calendarPagesV1.getCalendar())) {
                    return ds_calendarPagesV1.getCalendar();
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    // only the first pages entry is considered
    public String getCopyright() {
        for (DS_CalendarPagesV1 ds_calendarPagesV1 : this.pages) {
            if (!"".equals(ds_calendarPagesV1.getCopyright())) {
                return ds_calendarPagesV1.getCopyright();
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call, keeping the styles' order.
     */
    public List<DS_CalendarStyleV1> getDefaultStyles() {
        List<DS_CalendarStyleV1> defaultCalendarDesignStyles = new ArrayList<DS_CalendarStyleV1>();
        for (DS_CalendarStyleV1 style : this.styles.getStyles()) {
            if (style.isDefaultValue()) {
                defaultCalendarDesignStyles.add(style);
            }
        }
        return defaultCalendarDesignStyles;
    }

    /**
     * Keeps only styles with a non-null background colour, so styles lacking one are not part of
     * the result.
     */
    public List<DS_CalendarStyleV1> getAllStyles() {
        List<DS_CalendarStyleV1> calendarDesignStyles = new ArrayList<DS_CalendarStyleV1>();
        for (DS_CalendarStyleV1 style : this.styles.getStyles()) {
            if (style.getColorBg() != null) {
                calendarDesignStyles.add(style);
            }
        }
        return calendarDesignStyles;
    }

    /**
     * selectedBackground must be non-null; the comparison is exact, and the first style with that
     * colour wins.
     */
    public DS_CalendarStyleV1 getStyleBySelectedBackground(String selectedBackground) {
        for (DS_CalendarStyleV1 style : this.styles.getStyles()) {
            if (selectedBackground.equals(style.getColorBg())) {
                return style;
            }
        }
        return null;
    }

    // ToDo: create an array of fontFamilies !!!
    public String getFontFamilyPage() {
        for (DS_CalendarStyleV1 style : this.styles.getStyles()) {
            if (style.isDefaultValue() && style.getFontFamilyPage() != null) {
                return style.getFontFamilyPage();
            }
        }
        return null;
    }

    public String getFontFamilyCover() {
        // Like getFontFamilyPage, skips default styles without a cover font and falls back to
        // null.
        for (DS_CalendarStyleV1 style : this.styles.getStyles()) {
            if (style.isDefaultValue() && style.getFontFamilyCover() != null) {
                return style.getFontFamilyCover();
            }
        }
        return null;
    }

    // ToDO: FontFamilyBack is missing

    public float getFontSizePage() {
        // Throws NullPointerException if defaultSettings is null.
        return defaultSettings.getFontSizePage();
    }

    public float getFontSizeCover() {
        return defaultSettings.getFontSizeCover();
    }

}
