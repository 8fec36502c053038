/*
 * Fills SVG calendar templates through SVGBuilder.buildSVG and checks the text and class
 * attributes of the elements carrying cal markers. parse builds a namespace-aware DOM, so the cal
 * attributes keep their namespace. byId finds elements by scanning for a plain id attribute. The
 * first test checks the year, month, weekday and day cells for a German locale. The second checks
 * that a Holidays table parsed from a single line marks date cells when the holiday flag is true.
 */
package de.brilaro.cewe.mps.calendar;

import static org.junit.Assert.assertEquals;

import de.torviria.xsvg.calendar.holiday.HolidayFileParser;
import de.torviria.xsvg.calendar.holiday.Holidays;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SVGBuilderTest {

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Scans every element because getElementById only finds attributes declared as IDs, and this
     * DOM has no such declarations. Throws an AssertionError naming the id when nothing matches,
     * so a missing cell fails the test instead of producing a null.
     */
    private static Element byId(Document d, String id) {
        org.w3c.dom.NodeList all = d.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (id.equals(e.getAttribute("id"))) {
                return e;
            }
        }
        throw new AssertionError("no " + id);
    }

    @Test
    public void fillsMonthGrid() throws Exception {
        Document d = parse("<svg xmlns='http://www.w3.org/2000/svg' xmlns:cewe='http://cewe.de/svg'>"
                + "<text id='y' cewe:cal='year'>0</text>"
                + "<text id='m' cewe:cal='month'>x</text>"
                + "<text id='w1' cewe:cal='weekday_1'>x</text>"
                + "<text id='d1' cewe:cal='day_1'>x</text>"
                + "<text id='d6' cewe:cal='day_6'>x</text>"
                + "<text id='d7' cewe:cal='day_7' class='cal_day'>x</text>"
                + "<text id='t31' cewe:cal='date_31'>x</text>"
                + "</svg>");
        // February 2021 starts on a Monday; German weeks start on Monday
        new SVGBuilder().buildSVG(d, Locale.GERMANY, 2021, 1, false);
        // The month argument 1 yields Februar, so months count from zero. The day_N cells form the
        // first week; because the month starts on a Monday, day_1 to day_7 read 1 to 7.
        assertEquals("2021", byId(d, "y").getTextContent());
        assertEquals("Februar", byId(d, "m").getTextContent());
        assertEquals("Mo.", byId(d, "w1").getTextContent());
        assertEquals("1", byId(d, "d1").getTextContent());
        assertEquals("6", byId(d, "d6").getTextContent());
        assertEquals("7", byId(d, "d7").getTextContent());
        // The seventh cell falls on a Sunday, and cal_sunday is appended to its existing class,
        // separated by a space.
        assertEquals("cal_day cal_sunday", byId(d, "d7").getAttribute("class"));
        // date_31 stays empty because February of that year has only 28 days.
        assertEquals("", byId(d, "t31").getTextContent());
    }

    @Test
    public void marksHolidayWhenAsked() throws Exception {
        // The holiday line names May 1. Month 4 is May when counting from zero, and with the flag
        // true, date_1 gets the bank_holiday class while date_2 gets none.
        Holidays h = new Holidays(HolidayFileParser.parseHolidays(new InputStreamReader(new ByteArrayInputStream(
                "\"Tag der Arbeit\" red on may 1\n".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)), Locale.GERMANY);
        Document d = parse("<svg xmlns:cewe='http://cewe.de/svg'><text id='t1' cewe:cal='date_1'/><text id='t2' cewe:cal='date_2'/></svg>");
        new SVGBuilder(h).buildSVG(d, Locale.GERMANY, 2024, 4, true);
        assertEquals("bank_holiday", byId(d, "t1").getAttribute("class"));
        assertEquals("", byId(d, "t2").getAttribute("class"));
    }

}
