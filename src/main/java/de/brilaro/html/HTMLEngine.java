/*
 * Builds a render tree from an XHTML DOM and lays it out and paints it. Every p element under body
 * becomes a block created by InlineTextFactory, and all blocks are wrapped in one root
 * BlockElement. layoutRenderTree measures and then lays out that root within the viewport
 * rectangle, and paintRenderTree draws it. The engine also serves as the layout context, supplying
 * graphics, the canvas rectangle and unit conversion. buildRenderTree must run before layout,
 * bounds or serialization.
 */
package de.brilaro.html;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;

import de.brilaro.core.graphics.RectF;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTMLEngine implements BlockElement.LayoutContext {
    private float mPTTO10MMScale;
    private float mViewportWidth;
    private float mViewportHeight;
    private int mDPI;
    private BlockElement mRenderTree;
    private RectF mCanvasRect = new RectF();
    private IGraphics mGraphics;

    public HTMLEngine(IGraphics graphics) {
        mGraphics = graphics;

        // 35.27778 / 10 = 3.527778, which is 0.3527778 mm per point times the 10 px per mm used by
        // mmToPx. For example, 12 pt gives about 42.33 px.
        mPTTO10MMScale = 35.27778f / 10.0f;
        mDPI = 180;
    }

    public String serializeRenderTree() {
        try {
            // Serializes the whole owner document of the root element. Any exception, including a
            // null render tree, is printed and yields "".
            Element e = mRenderTree.mElement;

            return XML.asString(new XMLDocument(e.getOwnerDocument()));


        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public IGraphics getGraphics() {
        return mGraphics;
    }

    public BlockElement getRenderTree() {
        return mRenderTree;
    }

    /**
     * Create an internal representation of the XHTML-DOM Document, which would be easier
     * to layout and to paint.
     */
    public void buildRenderTree(Document doc) {
        // Cleared first, so if the build throws, paintRenderTree skips drawing instead of painting
        // an old tree.
        mRenderTree = null;

        // The body element is looked up only as a direct child of the document element.
        Element body = XMLHelper.getFirstImmediateChild(doc.getDocumentElement(), "body");
        RenderStyle defaultStyle = new RenderStyle(mGraphics);
        defaultStyle.parse(body);

        if (Thread.currentThread().isInterrupted()) throw new InterruptedRuntimeException();
        ArrayList<Pair<Element, RenderStyle>> paragraphs = new ArrayList<>();
        findParagraphs(body, paragraphs, defaultStyle);

        ArrayList<FormatableElement> blocks = new ArrayList<>();
        BlockElement.InlineTextFactory fact = new BlockElement.InlineTextFactory();
        for (Pair<Element, RenderStyle> p : paragraphs) {
            blocks.add(fact.createBlockFromTag(this, p.getFirst(), p.getSecond()));
        }

        mRenderTree = new BlockElement(doc.getDocumentElement(), blocks, defaultStyle);
    }

    /**
     * Recursive walk. Each level inherits its parent's style and then applies its own node's
     * style. A p element is paired with its container's style, not its own, and is not descended
     * into. Body's style is parsed twice, once in buildRenderTree and again here.
     */
    private void findParagraphs(Element domNode, List<Pair<Element, RenderStyle>> paragraphs,
                                RenderStyle defaultStyle) {

        RenderStyle style = new RenderStyle(mGraphics);
        style.inherit(defaultStyle);
        style.parse(domNode);


        NodeList children = domNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedRuntimeException();
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) child;
                // Matches the tag case-insensitively. p elements nested inside another p are never
                // collected.
                if (elem.getNodeName().toLowerCase().equals("p")) {
                    paragraphs.add(new Pair<Element, RenderStyle>(elem, style));
                } else {
                    findParagraphs(elem, paragraphs, style);
                }
            }
        }
    }

    public float ptToPx(float inPut) {
        return inPut * mPTTO10MMScale;
    }

    public float mmToPx(float inPut) {
        return inPut * 10.0f;
    }

    public float getViewportWidth() {
        return mViewportWidth;
    }

    public float getViewportHeight() {
        return mViewportHeight;
    }

    /**
     * The viewport is stored before measure because measuring reads it through this context.
     * Measuring must precede layout.
     */
    public void layoutRenderTree(float widthPx, float heightPx) {
        mViewportWidth = widthPx;
        mViewportHeight = heightPx;

        mCanvasRect.set(0, 0, mViewportWidth, mViewportHeight);
        mRenderTree.measure(this);
        mRenderTree.layout(mCanvasRect);
    }

    public RectF getBounds() {
        // Valid only after buildRenderTree, and meaningful only after layoutRenderTree.
        return new RectF(mRenderTree.getBounds());
    }

    public void paintRenderTree(ICanvas iCanvas) {
        if (mRenderTree != null) {
            mRenderTree.draw(iCanvas);
        }
    }

    @Override
    public RectF getCanvasRect() {
        return mCanvasRect;
    }

    @Override
    public float convert(float length, Unit from, Unit to) {
        // Only POINT to PIXEL converts, and DIP to PIXEL throws. Every other pair returns the
        // length unchanged, so convert(10, PIXEL, POINT) returns 10.
        switch (from) {
            case POINT:
                switch (to) {
                    case PIXEL:
                        return ptToPx(length);
                }
                break;
            case DIP:
                switch (to) {
                    case PIXEL:
                        throw new NotYetImplementedException();
                }
                break;
        }

        return length;
    }
}
