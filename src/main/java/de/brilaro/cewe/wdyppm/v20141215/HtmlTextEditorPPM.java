/*
 * Edits the HTML markup held by an AreaHtml. It parses the markup into a DOM, builds and lays out
 * an HTMLEngine render tree, and then reads or changes styles on that tree. Readers walk the
 * tree's block and word elements to collect text fragments or blocks. Setters change render styles
 * in place, and invalidate serializes the tree back into the area's markup. setText replaces the
 * markup with freshly escaped paragraphs and rebuilds the engine, so tree edits not yet written
 * back by invalidate are lost.
 */
package de.brilaro.cewe.wdyppm.v20141215;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.core.text.UtilText;
import de.brilaro.html.Alignment;
import de.brilaro.html.BlockElement;
import de.brilaro.html.BlockElement.InlineElementLayouter.Mode;
import de.brilaro.html.BlockElement.InlineElementText;
import de.brilaro.html.BlockElement.InlineElementWord;
import de.brilaro.html.Font;
import de.brilaro.html.FormatableElement;
import de.brilaro.html.HTMLEngine;
import de.brilaro.html.Unit;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * HTMLTextEditor for printables and mcf.
 */
public class HtmlTextEditorPPM {
    /**
     * One paragraph with zero margins and indent; setText fills $CONTENT with one escaped line of
     * text per copy.
     */
    private static final String BASE_CONTENT_TEMPLATE = "<p align=\"left\" style=\"margin-left: 0px;margin-right: 0px;margin-bottom: 0px;text-indent: 0px;margin-top: 0px;-qt-block-indent: 0;\">$CONTENT</p>";

    private static final String BASE_HTML_SPINETEXT_TEMPLATE =
            "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\"> <html> <head> <meta name=\"qrichtext\" content=\"1\" charset=\"UTF-8\" /> <style type=\"text/css\"> p,li { \t" +
                    "white-space: pre-wrap; } </style> </head> <body \tstyle=\"font-family: 'Arial'; vertical-align:middle; font-size: 16pt; font-weight: 400; font-style: normal;\">$CONTENT</body> </html>";

    /**
     * Document wrapper whose single table cell receives the concatenated paragraphs; rebuildEngine
     * also installs it with empty content when the area has no parseable markup.
     */
    private static final String BASE_HTML_TEMPLATE =
            "<html> <head> <meta name=\"qrichtext\" content=\"1\" charset=\"UTF-8\"/> <style type=\"text/css\"> p,li { \t" +
                    "white-space: pre-wrap; } </style> </head> <body \tstyle=\"font-family: 'Arial'; font-size: 16pt; font-weight: 400; font-style: normal;\"> " +
                    "\t<table \t\tstyle=\"-qt-table-type: root; margin-top: 5px; margin-bottom: 5px; margin-left: 5px; margin-right: 5px;\"> \t\t<tr> \t\t\t" +
                    "<td style=\"border: none;\"> \t\t\t\t$CONTENT \t\t\t</td> \t\t</tr> \t</table> </body> </html>";

    /**
     * Render tree built from mXml and laid out to the area's size; the constructor creates it, so
     * it is set before any public method runs.
     */
    private HTMLEngine mEngine;
    /**
     * Parsed markup, cached so that getFormattedText parses only when this is null.
     */
    private Document mXml;
    private AreaHtml mTextArea;

    private HtmlTextEditorPPM(AreaHtml textArea) {
        mTextArea = textArea;
        rebuildEngine();
    }

    public static HtmlTextEditorPPM editHTML(AreaHtml html) {
        return new HtmlTextEditorPPM(html);
    }


    private void rebuildEngine() {
        // Clearing the cache first makes getFormattedText parse the area's current markup instead
        // of returning the old DOM.
        mXml = null;
        mXml = getFormattedText();
        // Null means the markup was missing or failed to parse; the empty template gives the
        // engine a document to build from.
        if (mXml == null) {
            mTextArea.setMarkup(BASE_HTML_TEMPLATE.replace("$CONTENT", ""));
            mXml = getFormattedText();
        }
        mEngine = new HTMLEngine(SkiaGraphics.getInstance());
        mEngine.buildRenderTree(mXml);
        // Layout happens only here, using the area's width and height at the time of the rebuild.
        mEngine.layoutRenderTree(mTextArea.getArea().getWidth(), mTextArea.getArea().getHeight());
    }


    private Document getFormattedText() {
        // Parsing is skipped while a DOM is cached; failures are logged and leave mXml null, which
        // rebuildEngine treats as missing markup.
        if (mXml == null && mTextArea.getMarkup() != null) {
            try {
                mXml = XMLHelper.loadMisformed(mTextArea.getMarkup(), "UTF-8");
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).error("failed to parse xml", e);
            }
        }

        return mXml;
    }

    private List<InlineElementText> getTextElements() {
        ArrayList<InlineElementText> elements = new ArrayList<InlineElementText>();
        // Each block adds its fragments followed by a synthetic "\n" element, so nested blocks
        // around paragraphs a and b give a, \n, b, \n, \n, \n, which the loop below trims to a,
        // \n, b.
        getRecursiveElements(elements, mEngine.getRenderTree());

        // Remove redundant block elements at end
        while (elements.size() > 0 && elements.get(elements.size() - 1).getText().equals("\n")) {
            elements.remove(elements.size() - 1);
        }
        return elements;
    }

    private List<BlockElement> getBlockElements() {
        ArrayList<BlockElement> elements = new ArrayList<BlockElement>();
        getRecursiveBlockElements(elements, mEngine.getRenderTree());
        return elements;
    }

    /**
     * Collects blocks in pre-order, each enclosing block before its descendants; children of other
     * types are neither added nor searched.
     */
    private void getRecursiveBlockElements(ArrayList<BlockElement> elements, FormatableElement element) {
        // Sample:
        // <BLOCK>
        // <WORD>
        // <TEXT>sample\n</TEXT>
        // </WORD>
        // </BLOCK>
        // type 2 = block element
        if (element.getType() == 2) {
            BlockElement block = (BlockElement) element;
            elements.add(block);

            for (FormatableElement child : block.getChildren()) {
                getRecursiveBlockElements(elements, child);
            }
        }
    }

    /**
     * Only blocks are descended into; a word element's fragments are added whole, and each block
     * appends a "\n" marker after its children so that paragraph breaks survive in getText.
     */
    private void getRecursiveElements(ArrayList<InlineElementText> elements, FormatableElement element) {
        // Sample:
        // <BLOCK>
        // <WORD>
        // <TEXT>sample\n</TEXT>
        // </WORD>
        // </BLOCK>
        // type 1 = word element, type 2 = block element
        if (element.getType() == 1) {
            InlineElementWord wordElement = (InlineElementWord) element;
            elements.addAll(wordElement.getTextFragments());
        } else if (element.getType() == 2) {
            BlockElement block = (BlockElement) element;
            for (FormatableElement child : block.getChildren()) {
                getRecursiveElements(elements, child);
            }
            elements.add(new InlineElementText(null, "\n", null));
        }
    }

    /**
     * Writes the color into every styled fragment of the render tree; ensureTokens creates a blank
     * paragraph if there is no fragment yet. The change reaches the markup only after invalidate.
     */
    public void setColor(int color) {
        List<InlineElementText> items = ensureTokens();
        int count = items.size();
        for (int i = 0; i < count; i++) {
            InlineElementText elem = items.get(i);
            if (elem.getRenderStyle() != null) {
                elem.getRenderStyle().getFont().getColor().setColor(color);
            }
        }
    }

    /**
     * Set new Typeface to all elements of model text item.
     *
     * @param typeface new {@link ITypeface} to set.
     */
    public void setFont(ITypeface typeface) {
        // Same walk and write-back rule as setColor, applied to the typeface.
        List<InlineElementText> items = ensureTokens();
        int count = items.size();
        for (int i = 0; i < count; i++) {
            InlineElementText elem = items.get(i);
            if (elem.getRenderStyle() != null) {
                elem.getRenderStyle().getFont().setThroughAndroidFont(typeface);
            }
        }
    }

    /**
     * The rebuild triggered by setText("") produces a single space paragraph, so a second empty
     * result means the engine produced no text at all.
     */
    private List<InlineElementText> ensureTokens() {
        List<InlineElementText> items = getTextElements();
        // Falls noch kein Text vorhanden ist, Leertext erzeugen,
        // damit man auf mindestens ein Element zugreifen kann.
        if (items.size() == 0) {
            setText("");
            items = getTextElements();
            if (items.size() == 0) {
                throw new InternalError();
            }
        }
        return items;
    }

    public void setText(final String text) {
        setText(text, true);
    }

    private void setText(final String text, final boolean resetFormat) {
        // Whitespace-only text counts as empty, yet it is still written out as given.
        mTextArea.setEmpty(text.trim().length() == 0);

        // Escaping comes before splitting so that '<' in user text stays literal text instead of
        // markup; an empty string becomes one space so at least one paragraph exists. Example:
        // "a<b\nc" becomes two paragraphs, "a&lt;b" and "c".
        String t = escapeHtml(text.length() == 0 ? " " : text);
        // Split text to replacable blocks
        String[] textLines = UtilText.split(t, '\n', true);
        StringBuffer xml = new StringBuffer();
        for (String textLine : textLines) {
            xml.append(BASE_CONTENT_TEMPLATE.replace("$CONTENT", textLine));
        }
        t = BASE_HTML_TEMPLATE.replace("$CONTENT", xml.toString());
        mTextArea.setMarkup(t);

        // With false the markup changes but the engine keeps the old tree, so readers see the
        // previous text until rebuildEngine runs.
        if (resetFormat) {
            rebuildEngine();
        }
    }

    /**
     * Every '&', '<' and '>' is rewritten as an entity, e.g. "<b>" becomes "&lt;b&gt;".
     */
    private String escapeHtml(String updateText) {
        return updateText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Update text but keep listed text tags for colors, font type, alignment,
     * text size.
     *
     * @param updateText the new text
     */
    public void updateText(final String updateText) {
        // Styles are captured before setText, because setText replaces the markup and rebuilds the
        // tree with default formatting. Only the first entry of each list is reapplied, so text
        // that had red and then blue words comes back all red.
        List<Integer> colors = getColors();
        List<ITypeface> fonttypes = getFonttypes(SkiaGraphics.getInstance().getFontManager());
        List<Alignment> alignments = getAlignments();
        List<Float> sizes = getSizes(Unit.POINT);

        setText(updateText, true);

        if (colors.size() > 0) {
            setColor(colors.get(0));
        }

        if (fonttypes.size() > 0) {
            setFont(fonttypes.get(0));
        }

        if (alignments.size() > 0) {
            setAlignment(alignments.get(0).getMode());
        }

        if (sizes.size() > 0) {
            setTextSize(sizes.get(0), Unit.POINT);
        }

        // The setters changed only the render tree; invalidate writes it into the markup, and
        // rebuildEngine then parses that markup into a fresh tree.
        invalidate();
        rebuildEngine();
    }

    public void invalidate() {
        // Serializes the edited render tree and stores it as the area's markup, which the next
        // rebuildEngine parses.
        String xml = mEngine.serializeRenderTree();
        mTextArea.setMarkup(xml);
        mXml = getFormattedText();
    }

    public void setTextSize(float size, Unit unit) {
        // Only points are accepted, both here and in getSizes.
        if (unit != Unit.POINT) {
            throw new IllegalArgumentException("currently only supporting pt, because we are in mcf");
        }
        // Unlike setColor, this reads the fragments directly, so an area without text is left
        // unchanged instead of getting a blank paragraph.
        List<InlineElementText> items = getTextElements();
        int count = items.size();
        for (int i = 0; i < count; i++) {
            InlineElementText elem = items.get(i);
            if (elem.getRenderStyle() != null) {
                elem.getRenderStyle().getFont().getSize().setValue(size, unit);
            }
        }
    }

    public List<Integer> getColors() {
        // One entry per styled fragment in document order, so repeated colors appear repeatedly
        // and an empty area gives an empty list.
        List<Integer> items = new ArrayList<Integer>();
        List<InlineElementText> textItems = getTextElements();
        int count = textItems.size();
        for (int i = 0; i < count; i++) {
            InlineElementText elem = textItems.get(i);
            if (elem.getRenderStyle() != null) {
                items.add(elem.getRenderStyle().getFont().getColor().getColor());
            }
        }
        return items;
    }

    /**
     * Returns 0 when there is no styled text; like getColors it skips null styles.
     */
    public Integer getFirstColor() {
        List<InlineElementText> textItems = getTextElements();
        for (InlineElementText elem : textItems) {
            if (elem.getRenderStyle() != null) {
                return elem.getRenderStyle().getFont().getColor().getColor();
            }
        }
        return 0;
    }

    /**
     * Looks up the family by name and maps the italic flag to a slant; an unknown family yields
     * null, which getFonttypes adds to its list as it is.
     */
    private ITypeface convert(FontManager fm, Font font) {
        FontFamily fontFamily = fm.getFontFamily(font.getFontFamily().getName());
        FontStyle.Weight weight = font.getFontWeight().getWeight();
        FontStyle.Slant slant = font.getFontStyle().isItalic() ? FontStyle.Slant.ITALIC_SLANT : FontStyle.Slant.UPRIGHT_SLANT;
        return fontFamily == null ? null : fontFamily.getTypeface(weight, slant);
    }

    public List<ITypeface> getFonttypes(FontManager fm) {
        List<ITypeface> items = new ArrayList<ITypeface>();
        List<InlineElementText> textItems = getTextElements();
        int count = textItems.size();
        for (int i = 0; i < count; i++) {
            InlineElementText elem = textItems.get(i);
            if (elem.getRenderStyle() != null) {
                items.add(convert(fm, elem.getRenderStyle().getFont()));
            }
        }
        return items;
    }

    public List<Float> getSizes(Unit unit) {
        if (unit != Unit.POINT) {
            throw new IllegalArgumentException("currently only supporting pt, because we are in mcf");
        }
        // One size per styled fragment, read in points.
        List<Float> items = new ArrayList<Float>();
        List<InlineElementText> textItems = getTextElements();
        int count = textItems.size();
        for (int i = 0; i < count; i++) {
            InlineElementText elem = textItems.get(i);
            if (elem.getRenderStyle() != null) {
                items.add(elem.getRenderStyle().getFont().getSize().getValue());
            }
        }
        return items;
    }

    public String getText() {
        // Fragments are joined with the "\n" markers between blocks, so paragraphs come back as
        // lines; the result is trimmed, and the area's empty flag is refreshed as a side effect.
        StringBuilder sb = new StringBuilder();
        List<InlineElementText> items = getTextElements();
        int count = items.size();
        for (int i = 0; i < count; i++) {
            sb.append(items.get(i).getText());
        }

        String textContent = sb.toString();

        mTextArea.setEmpty(textContent.trim().length() == 0);

        return textContent.trim();
    }

    public void setAlignment(Mode alignment) {
        // Applies to every styled block, enclosing ones included, and not only paragraphs; like
        // the other setters it changes only the tree until invalidate.
        for (BlockElement element : getBlockElements()) {
            if (element.getRenderStyle() != null) {
                element.getRenderStyle().setAlignment(alignment);
                LoggerFactory.getLogger(getClass()).debug("#-# setAlignment: {}", alignment);
            }
        }
    }

    public List<Alignment> getAlignments() {
        // Ordered enclosing block first, so updateText restores the alignment of the outermost
        // styled block.
        List<Alignment> items = new ArrayList<Alignment>();
        for (BlockElement element : getBlockElements()) {
            if (element.getRenderStyle() != null) {
                items.add(element.getRenderStyle().getAlignment());
            }
        }
        return items;
    }
}
