/*
 * Unmarshalling target for the version 1 calendar root element, exposing only the settings and
 * their list of page backgrounds. Both getters create an empty object lazily when the element was
 * absent, so readers never see null and can iterate without checks.
 */
package de.brilaro.cewe.calendar.migration.modelv1;

import de.brilaro.cewe.wdyppm.v1.InnerElementString;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only view of a calendar project document of model version 1, as far as the migration to
 * version 2 needs it: the background (color/image) chosen per page, cover first, then the months.
 * All other content of the document is ignored when unmarshalling.
 */
@Root(name = "calendar")
public class V1ProjectDocumentCalendar {

    @Element
    private Settings settings;

    public Settings getSettings() {
        if (settings == null) {
            settings = new Settings();
        }
        return settings;
    }

    /**
     * The version 1 calendar settings.
     */
    @Root(name = "settings")
    public static class Settings {
        /**
         * Each backgroundColor entry becomes one list item in document order; with all pages
         * present, index 0 is the cover and the first month is at index 1.
         */
        @ElementList(entry = "backgroundColor")
        private List<InnerElementString> backgroundColors;

        /**
         * @return the page backgrounds, cover first; never null
         */
        public List<InnerElementString> getBackgroundColors() {
            if (backgroundColors == null) {
                backgroundColors = new ArrayList<>();
            }
            return backgroundColors;
        }
    }
}
