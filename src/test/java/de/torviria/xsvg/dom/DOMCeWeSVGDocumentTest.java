/*
 * Loads SVG templates from bytes with DocumentFactory and checks how the document model handles
 * edits. These include text by content id, choosing a style sheet by title among xml-stylesheet
 * instructions, deep copies, writing and rereading, and embedding a document in another's slot
 * through a composed document. Further tests extract the document of a single layer and the
 * overlay document of an image. Each test sets the system property systemStatus to "live" before
 * it loads.
 */
package de.torviria.xsvg.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.torviria.xsvg.CeWeComposedSVG;
import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.factory.DocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * A template is read from SVG XML, changed (text, style sheet, slot) and written back.
 */
public class DOMCeWeSVGDocumentTest {
    private static final URI URI_ = URI.create("file:/tmp/page.svg");
    /**
     * Blue is the first style sheet and Red is marked alternate. The svg has a render layer
     * holding text t and slot group s, and a transfer layer holding image i.
     */
    private static final String SVG = "<?xml-stylesheet type=\"text/css\" href=\"blue.css\" title=\"Blue\"?>"
            + "<?xml-stylesheet type=\"text/css\" href=\"red.css\" title=\"Red\" alternate=\"yes\"?>"
            + "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:x=\"http://www.torviria.de/xsvg/1.0\" width=\"1000\" height=\"500\">"
            + "<g x:layertype=\"render\"><text x:content_id=\"t\" x=\"600\" y=\"300\">Title</text>"
            + "<g x:embedid=\"s\"/></g><g x:layertype=\"transfer\"><image x:content_id=\"i\" width=\"9\" height=\"9\"/></g></svg>";

    private static CeWeSVGDocument load(byte[] svg) throws Exception {
        return DocumentFactory.createCeWeSVGDocument(URI_, new ByteArrayInputStream(svg));
    }

    @Test
    public void changesSurviveWritingAndSlotsKeepTheirContent() throws Exception {
        System.setProperty("systemStatus", "live");
        CeWeSVGDocument doc = load(SVG.getBytes(StandardCharsets.UTF_8));
        // The two top-level layer groups give a count of 2.
        assertEquals(2, doc.getLayerCount());
        // The copy is taken before any edit, and the next assertions show that later changes to
        // doc leave it untouched.
        CeWeSVGDocument copy = doc.deepCopy();
        doc.getTextByContentId("t").setText("Hello world");
        doc.setCSSByTitle("Red");
        assertEquals("Title", copy.getTextByContentId("t").getText());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.writeSVGDocument(out);
        // Rereading from the written bytes shows that the text change and the chosen style sheet
        // were serialized, not only held in memory.
        CeWeSVGDocument reread = load(out.toByteArray());
        assertEquals("Hello world", reread.getTextByContentId("t").getText());
        assertEquals("Red", reread.getCurrentCSSTitle());
        assertEquals(false, reread.getTextByContentId("t").hasDefaultText());

        // The composed document is built from a further copy, so its base stays separate from both
        // doc and copy.
        CeWeComposedSVG composed = DocumentFactory.createCeWeComposedSVG(copy.deepCopy());
        // Content ids inside the slot are addressed with the slot id as a prefix, as in "s.t". The
        // image count of 2 takes in image i of the base and that of the slot document.
        composed.setSlotDocument("s", reread, true);
        assertEquals(2, composed.getNumberOfImageAreas());
        composed.getTextByContentId("s.t").setText("in the slot");
        // Editing through the composed document changes the slot document itself.
        assertEquals("in the slot", composed.getSlotDocument("s").getTextByContentId("t").getText());
        // The base copy never had Red chosen, so the title reported here comes from the slot
        // document.
        assertEquals("Red", composed.getCurrentCSSTitle());
        composed.removeSlotDocument("s");
        // Once the slot is removed, the prefixed id no longer resolves.
        assertNull(composed.getTextByContentId("s.t"));
    }

    @Test
    public void layerOnlyDocumentKeepsANestedLayer() throws Exception {
        System.setProperty("systemStatus", "live");
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:x=\"http://www.torviria.de/xsvg/1.0\" width=\"1000\" height=\"500\">"
                + "<g x:layertype=\"render\"><g x:layertype=\"transfer\"><image x:content_id=\"i\" width=\"9\" height=\"9\"/></g>"
                + "<g x:layertype=\"render\"><text x:content_id=\"t\" x=\"1\" y=\"1\">Title</text></g></g></svg>";
        // As the assertions show, index 1 selects the nested transfer layer: its document keeps
        // image i and drops text t of the sibling render layer.
        CeWeSVGDocument layerOnly = load(svg.getBytes(StandardCharsets.UTF_8)).getLayer(1).getLayerOnlyDocument();
        assertNotNull(layerOnly.getImageByContentId("i"));
        assertNull(layerOnly.getTextByContentId("t"));
    }

    @Test
    public void overlayGroupsKeepOnlyTheirOwnTransform() throws Exception {
        System.setProperty("systemStatus", "live");
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:x=\"http://www.torviria.de/xsvg/1.0\" width=\"1000\" height=\"500\">"
                + "<g x:layertype=\"transfer\"><image x:content_id=\"i\" x=\"100\" y=\"50\" width=\"9\" height=\"9\"/></g>"
                + "<g transform=\"translate(1,2)\"/><g transform=\"translate(3,4)\"/></svg>";
        CeWeSVGDocument overlay = load(svg.getBytes(StandardCharsets.UTF_8)).getImageByContentId("i").getOverlayDocument(1f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        overlay.writeSVGDocument(out);
        // The second group gets a zero rotation, then the image's position negated (x 100, y 50
        // become -100.0, -50.0), then its own translate(3,4). The first group's translate(1,2) is
        // not included.
        assertTrue(out.toString("UTF-8").contains("<g transform=\"rotate(-0.0) translate(-100.0,-50.0) translate(3,4)\"/>"));
    }
}
