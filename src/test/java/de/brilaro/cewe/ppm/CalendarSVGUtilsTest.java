/*
 * Checks that CalendarSVGUtils.removeTransferLayersAndUserTexts, given the root element, strips
 * three things: the layer group marked as transfer, text elements marked as user text, and meta
 * elements in the custom namespace. The render group and its unmarked text must remain.
 */
package de.brilaro.cewe.ppm;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class CalendarSVGUtilsTest {

    @Test
    public void removesTransferLayersAndUserTexts() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream((
                "<svg xmlns:cewe='http://cewe.de/svg'>"
                        + "<g cewe:layertype='transfer'><rect/></g>"
                        + "<g cewe:layertype='render'><text cewe:usertext='true'>a</text><text>b</text></g>"
                        + "<cewe:meta/>"
                        + "</svg>").getBytes(StandardCharsets.UTF_8)));
        CalendarSVGUtils.removeTransferLayersAndUserTexts(d.getDocumentElement());
        // Of the two groups, only the render group remains. Of its two texts, only the one without
        // the usertext mark remains, and its content b confirms which one survived.
        assertEquals(1, d.getElementsByTagName("g").getLength());
        assertEquals(1, d.getElementsByTagName("text").getLength());
        assertEquals("b", d.getElementsByTagName("text").item(0).getTextContent());
        assertEquals(0, d.getElementsByTagNameNS("http://cewe.de/svg", "meta").getLength());
    }
}
