/*
 * Drives CalendarUpdater over small SVG documents whose text elements carry an x:cal key, and
 * checks the texts it fills in: weekday names, day numbers and a holiday list from a parsed
 * holiday file, bundled German month and day names, a holiday that spans the year's end, and the
 * month pages of a half-year calendar. Months are given zero-based, as in java.util.Calendar.
 */
package de.torviria.xsvg.calendar.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.torviria.xsvg.calendar.ResourceProvider;
import de.torviria.xsvg.calendar.model.CeWeSVGCalendar;
import de.torviria.xsvg.calendar.holiday.HolidayFileParser;
import de.torviria.xsvg.calendar.holiday.Holidays;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A month grid (May 2024, weeks starting on Monday) gets its days, weekday names and holidays.
 */
public class CalendarUpdaterTest {
    private static final String NS = "http://www.torviria.de/xsvg/1.0";

    /**
     * Adds an SVG text element under the root, keyed by x:cal in the xsvg namespace, for the
     * updater to fill.
     */
    private static Element text(Document doc, String key) {
        Element e = doc.createElementNS("http://www.w3.org/2000/svg", "text");
        e.setAttributeNS(NS, "x:cal", key);
        doc.getDocumentElement().appendChild(e);
        return e;
    }

    @Test
    public void monthGridHasWeekdaysAndFixedAndEasterBasedHolidays() throws Exception {
        // Muttertag is marked minor, and the expected holiday list leaves it out.
        String holidays = "\"Tag der Arbeit\" on may 1\n"
                + "\"Christi Himmelfahrt\" on easter plus 39 days\n"
                + "\"Muttertag\" minor on second sunday in may\n";
        Holidays h = new Holidays(HolidayFileParser.parseHolidays(new InputStreamReader(
                new ByteArrayInputStream(holidays.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)), Locale.GERMANY);
        ResourceProvider res = new ResourceProvider() {
            @Override
            public String getId() {
                return "test";
            }

            @Override
            public String getString(String key) {
                // Keys follow java.util.Calendar's weekday numbers, 1 for Sunday and 2 for Monday;
                // every other key gets null.
                return "weekday.short.2".equals(key) ? "Mo" : ("weekday.short.1".equals(key) ? "So" : null);
            }
        };
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElementNS("http://www.w3.org/2000/svg", "svg"));
        Element firstCol = text(doc, "cm_dayname_short0");
        Element lastCol = text(doc, "cm_dayname_short6");
        // A day key holds the week row, then the column counted from Monday. May 1st 2024 is a
        // Wednesday, so it sits at 02 while row 0 column 1 stays empty; 13 is Thursday of the
        // second week, 1 + 7 + 1 = 9; 44 is Friday of the fifth week, 1 + 28 + 2 = 31.
        Element beforeFirst = text(doc, "cm_day01");
        Element first = text(doc, "cm_day02");
        Element ascension = text(doc, "cm_day13");
        Element last = text(doc, "cm_day44");
        Element list = text(doc, "cm_holidays");

        CalendarUpdater updater = new CalendarUpdater(res, Locale.GERMANY, h);
        // Month 4 is May.
        updater.setup(2024, 4);
        updater.update(doc.getDocumentElement(), null);

        assertEquals("Mo", firstCol.getTextContent());
        assertEquals("So", lastCol.getTextContent());
        assertEquals("", beforeFirst.getTextContent());
        assertEquals("1", first.getTextContent());
        assertEquals("9", ascension.getTextContent());
        assertEquals("31", last.getTextContent());
        // Ascension is Easter, March 31st 2024, plus 39 days, which gives May 9th.
        assertEquals("1: Tag der Arbeit - 9: Christi Himmelfahrt", list.getTextContent());
        // A click on the first day, which lies in the month's first week, gives that day.
        assertEquals("2024-05-01", String.format("%tF", updater.findDayForClickId("lcm_clickday00")));
    }

    @Test
    public void aHolidayRunningIntoJanuaryIsShownInTheNextYear() throws Exception {
        Holidays h = new Holidays(HolidayFileParser.parseHolidays(new InputStreamReader(new ByteArrayInputStream(
                "\"Winterferien\" on december 30 2024 length 3\n".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)), Locale.GERMANY);
        // The three days from December 30th 2024 (month 11) are the 30th, the 31st and January 1st
        // 2025, so January 1st 2024 has no holiday.
        assertTrue(h.hasHolidays(2024, 11, 31));
        assertFalse(h.hasHolidays(2024, 0, 1));
        assertTrue(h.hasHolidays(2025, 0, 1));
    }

    @Test
    public void theBundledNamesFillAGermanMonth() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElementNS("http://www.w3.org/2000/svg", "svg"));
        Element month = text(doc, "cm_month_full");
        Element firstCol = text(doc, "cm_dayname0");

        CalendarUpdater updater = new CalendarUpdater(Locale.GERMANY);
        updater.setup(2024, 2);
        updater.update(doc.getDocumentElement(), null);

        assertEquals("März", month.getTextContent());
        assertEquals("Montag", firstCol.getTextContent());
    }

    /** A half-year calendar of 2024 (a layout without cover): its second page shows the months from July, six after the first page's. */
    @Test
    public void theSecondPageOfAHalfYearCalendarStartsSixMonthsLater() throws Exception {
        // The system property is set for the whole JVM and stays set for later tests.
        System.setProperty("systemStatus", "live");
        File dir = Files.createTempDirectory("halfyear").toFile();
        byte[] svg = ("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:x=\"http://www.torviria.de/xsvg/1.0\" width=\"100\" height=\"100\">"
                + "<text x:cal=\"m00_month_full\">month</text></svg>").getBytes(StandardCharsets.UTF_8);
        Files.write(new File(dir, "H1.svg").toPath(), svg);

        // Both pages come from H1.svg, starting in January 2024.
        CeWeSVGCalendar calendar = new CeWeSVGCalendar(Locale.GERMANY, 2024, 0, new File(dir, "H1.svg"), null, CeWeSVGCalendar.CalendarType.HALF_YEAR);

        // The only text in each page's root is the month element, so the root's text content is
        // the filled month name.
        assertEquals("Januar", calendar.getCalendarPages().get(0).getDom().getDocumentElement().getTextContent());
        assertEquals("Juli", calendar.getCalendarPages().get(1).getDom().getDocumentElement().getTextContent());
    }
}
