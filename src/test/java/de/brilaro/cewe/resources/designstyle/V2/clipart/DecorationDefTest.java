/*
 * Parses a decoration definition holding a passepartout mask and a clipart that contains a photo
 * area. It then checks lookup by type and the rectangles relative to the whole decoration.
 * DecorationDef.parse takes the root element, and findByType searches the tree, nested elements
 * included. findByType returns null when no element has the requested type.
 */
package de.brilaro.cewe.resources.designstyle.V2.clipart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.brilaro.cewe.wdyppm.v1.Rect;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class DecorationDefTest {

    @Test
    public void partsAndRelativeRects() throws Exception {
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream((
                "<decoration width='200' height='100'>"
                        + "<element designElementType='passepartout' file='mask.svg'/>"
                        + "<element designElementType='clipart' file='frame.svg' left='0' top='0' width='200' height='100'>"
                        + "<element designElementType='photoarea' left='50' top='25' width='100' height='50'/>"
                        + "</element></decoration>").getBytes(StandardCharsets.UTF_8)));
        DecorationDef def = DecorationDef.parse(d.getDocumentElement());

        DecorationDef mask = def.findByType(DecorationDef.DecorationType.MASK);
        assertEquals("mask.svg", mask.getFile());
        // The mask has no position of its own, and its relative rect spans the whole decoration,
        // from 0 to 1.
        Rect full = mask.computeAbsoluteRelativeRect();
        assertEquals(0f, full.getLeft(), 0f);
        assertEquals(1f, full.getRight(), 0f);
        // Both ratios are 2: the decoration is 200 by 100, and the photo area is 100 by 50.
        assertEquals(2f, mask.getRatio(), 0f);

        DecorationDef photo = def.findByType(DecorationDef.DecorationType.PHOTOAREA);
        Rect r = photo.computeAbsoluteRelativeRect();
        // The photo area at 50,25 with size 100×50 in a 200×100 decoration gives left 50/200 =
        // 0.25, top 25/100 = 0.25, right 150/200 = 0.75 and bottom 75/100 = 0.75. The clipart
        // parent starts at 0,0 with the full size, so nesting adds no offset.
        assertEquals(0.25f, r.getLeft(), 1e-6);
        assertEquals(0.25f, r.getTop(), 1e-6);
        assertEquals(0.75f, r.getRight(), 1e-6);
        assertEquals(0.75f, r.getBottom(), 1e-6);
        assertEquals(2f, photo.getRatio(), 0f);

        assertNull(def.findByType(DecorationDef.DecorationType.OTHER));
    }
}
