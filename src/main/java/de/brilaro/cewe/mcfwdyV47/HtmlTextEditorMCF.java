/*
 * Edits the rich text HTML stored in an Area's Text by parsing it into an XML Document, building
 * and laying out an HTMLEngine render tree, and reading or changing styles on that tree. The style
 * setters for color, font, size and alignment change only the in-memory render tree. invalidate
 * serializes that tree back into the area, so callers must call it afterwards to keep their edits.
 * setText instead writes fresh HTML from a template and rebuilds the engine, which drops any edits
 * not yet saved. mXml caches the parsed document, and setHTML clears it so the next
 * getFormattedText parses again.
 */
package de.brilaro.cewe.mcfwdyV47;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.core.text.UtilText;
import de.brilaro.html.Alignment;
import de.brilaro.html.BlockElement;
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
 * Helper to edit the Qt rich text HTML of an MCF text area.
 */
@Deprecated
public class HtmlTextEditorMCF {

    /**
     * Template for spine text: no wrapping table, and the body is vertically centered; $CONTENT is
     * replaced by the paragraph blocks built in setText.
     */
    private static final String BASE_HTML_SPINETEXT_TEMPLATE = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\"> "
            + "<html> "
            + "<head> "
            + "<meta name=\"qrichtext\" content=\"1\" /> "
            + "<style type=\"text/css\"> "
            + "p,li { \twhite-space: pre-wrap; } "
            + "</style> "
            + "</head> "
            + "<body " +
            "\tstyle=\"font-family: 'Arial'; vertical-align:middle; font-size: 16pt; font-weight: 400; font-style: normal;\">"
            + "$CONTENT"
            + "</body> "
            + "</html>";

    /**
     * Default template, also written by rebuildEngine when the area has no parsable HTML; the
     * content sits in a single root table cell with 5px margins.
     */
    private static final String BASE_HTML_TEMPLATE = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\"> "
            + "<html> "
            + "<head> "
            + "<meta name=\"qrichtext\" content=\"1\" /> "
            + "<style type=\"text/css\"> "
            + "p,li { \twhite-space: pre-wrap; } "
            + "</style> "
            + "</head> "
            + "<body " +
            "\tstyle=\"font-family: 'Arial'; font-size: 16pt; font-weight: 400; font-style: normal;\"> "
            + "\t<table " +
            "\t\tstyle=\"-qt-table-type: root; margin-top: 5px; margin-bottom: 5px; margin-left: 5px; margin-right: 5px;\"> "
            + "\t\t<tr> " + "\t\t\t<td style=\"border: none;\"> "
            + "\t\t\t\t$CONTENT " + "\t\t\t</td> " + "\t\t</tr> "
            + "\t</table> " + "</body> " + "</html>";

    /**
     * Render tree of the current HTML, replaced on each rebuildEngine; every getter and setter
     * walks this tree.
     */
    private HTMLEngine mEngine;
    /**
     * Cached parse of the area's HTML; null means not yet parsed, or stale after setHTML.
     */
    private Document mXml;
    private Area mTextArea;

    /**
     * One paragraph per text line, left aligned with zero margins and indent.
     */
    private static final String BASE_CONTENT_TEMPLATE = "<p align=\"left\" "
            + "style=\"margin-left: 0px;margin-right: "
            + "0px;margin-bottom: 0px;text-indent: 0px;margin-top: 0px;-qt-block-indent: 0;\">$CONTENT</p>";

    /**
     * Parses and lays out at once, so the area's width and height are used as they are at
     * construction time.
     */
    public HtmlTextEditorMCF(Area mTextArea) {
        this.mTextArea = mTextArea;
        rebuildEngine();
    }

    private void rebuildEngine() {
        mXml = getFormattedText();

        // No text or a failed parse gives null; the default template is then stored and parsed
        // again, which works because setHTML cleared mXml.
        if (mXml == null) {
            setHTML(BASE_HTML_TEMPLATE);
            mXml = getFormattedText();
        }

        mEngine = new HTMLEngine(SkiaGraphics.getInstance());
        mEngine.buildRenderTree(mXml);
        mEngine.layoutRenderTree((float) mTextArea.getWidth(), (float) mTextArea.getHeight());
    }

    private void setHTML(String html) {
        // Reuses the area's existing Text when there is one, so its other settings are kept;
        // clearing mXml forces a reparse of the new HTML.
        Text text = mTextArea.getText() == null ? new Text() : mTextArea.getText();
        text.setHtmlFormattingWithText(html);
        mTextArea.setText(text);
        mXml = null;
    }

    private Document getFormattedText() {
        // Parses lazily, only when nothing is cached and the area holds HTML; a parse error is
        // logged and leaves mXml null, which rebuildEngine treats like missing text.
        if (mXml == null && mTextArea.getText() != null
                && mTextArea.getText().getHtmlFormattingWithText() != null) {
            try {
                mXml = XMLHelper.loadMisformed(mTextArea.getText().getHtmlFormattingWithText(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                LoggerFactory.getLogger(getClass()).error(e.toString());
            }
        }
        return mXml;
    }

    /**
     * get list of HTML text elements
     */
    private List<BlockElement.InlineElementText> getTextElements() {
        ArrayList<BlockElement.InlineElementText> res = new ArrayList<>();
        getRecursiveElements(res, mEngine.getRenderTree());
        // remove trailing \n
        while (res.size() > 0 && res.get(res.size() - 1).getText().equals("\n")) {
            res.remove(res.size() - 1);
        }
        return res;
    }

    private List<BlockElement> getBlockElements() {
        ArrayList<BlockElement> res = new ArrayList<>();
        getRecursiveBlockElements(res, mEngine.getRenderTree());
        return res;
    }

    /**
     * \"sammle\" blockelemente
     */
    private void getRecursiveBlockElements(ArrayList<BlockElement> list, FormatableElement root) {
        // type 2: block element
        if (root.getType() == 2) {
            // Only block children are followed, and each block is added before its descendants,
            // giving pre-order.
            BlockElement b = (BlockElement) root;
            list.add(b);
            for (FormatableElement e : b.getChildren()) {
                getRecursiveBlockElements(list, e);
            }
        }
    }


    private void getRecursiveElements(ArrayList<BlockElement.InlineElementText> res,
                                      FormatableElement root) {
        // type 1: word, type 2: block element
        if (root.getType() == 1) {
            // A word contributes its text fragments, which carry the render styles that the
            // setters edit.
            res.addAll(((BlockElement.InlineElementWord) root).getTextFragments());
        }
        // new line
        else if (root.getType() == 2) {
            for (FormatableElement e : ((BlockElement) root).getChildren()) {
                getRecursiveElements(res, e);
            }
            // Synthetic line break with a null style; the style getters and setters skip it
            // through their null-style check, while getText joins it as a newline.
            res.add(new BlockElement.InlineElementText(null, "\n", null));
        }
    }

    /**
     * Changes only the styled fragments in the render tree; the area's HTML changes only after
     * invalidate.
     */
    public void setColor(int color) {
        List<BlockElement.InlineElementText> elements = getTextElements();
        int size = elements.size();
        for (int i = 0; i < size; i++) {
            BlockElement.InlineElementText e = elements.get(i);
            if (e.getRenderStyle() != null) {
                e.getRenderStyle().getFont().getColor().setColor(color);
            }
        }
    }

    public void setFont(ITypeface typeface) {
        List<BlockElement.InlineElementText> elements = getTextElements();
        int size = elements.size();
        for (int i = 0; i < size; i++) {
            BlockElement.InlineElementText e = elements.get(i);
            if (e.getRenderStyle() != null) {
                e.getRenderStyle().getFont().setThroughAndroidFont(typeface);
            }
        }
    }

    public void setText(String text) {
        // Whitespace-only text marks the area empty; an empty string becomes one space so the
        // paragraph has content.
        mTextArea.setEmptyText(text.trim().length() == 0);

        if (text.length() == 0) {
            text = " ";
        }
        // Requires the area to already hold a Text; its spine flag selects the template.
        String template = mTextArea.getText().isSpineText() ? BASE_HTML_SPINETEXT_TEMPLATE : BASE_HTML_TEMPLATE;

        // Each line becomes its own paragraph, so "a\nb" gives two paragraphs, a and b.
        String[] lines = UtilText.split(text,
                '\n', true);

        StringBuffer blocks = new StringBuffer();
        for (String line : lines) {
            // Escaping first means "a<b" is stored as a&lt;b and not parsed as a tag.
            String block = BASE_CONTENT_TEMPLATE.replace("$CONTENT", escapeMarkup(line));
            blocks.append(block);
        }
        String html = template.replace("$CONTENT", blocks.toString());
        // Storing and then rebuilding replaces the render tree with one parsed from the new HTML.
        setHTML(html);
        rebuildEngine();
    }

    private static String escapeMarkup(String s) {
        // & is replaced first; otherwise the & produced in &lt; would be escaped again into
        // &amp;lt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public void invalidate() {
        // Saves the render tree, including style edits, as the area's HTML; the engine keeps its
        // current tree, and mXml is cleared.
        setHTML(mEngine.serializeRenderTree());
    }

    public void setTextSize(float size, Unit unit) {
        // FIXME: try conversion from other units to pt
        if (unit != Unit.POINT) {
            throw new IllegalArgumentException("currently only supporting pt, because we are in mcf");
        }
        List<BlockElement.InlineElementText> elements = getTextElements();
        int size1 = elements.size();
        for (int i = 0; i < size1; i++) {
            BlockElement.InlineElementText e = elements.get(i);
            if (e.getRenderStyle() != null) {
                e.getRenderStyle().getFont().getSize().setValue(size, unit);
            }
        }
    }

    /**
     * One entry per styled fragment, in text order, so repeated colors appear repeatedly; an empty
     * text gives an empty list.
     */
    public List<Integer> getColors() {
        ArrayList<Integer> colors = new ArrayList<>();
        List<BlockElement.InlineElementText> elements = getTextElements();
        int size = elements.size();
        for (int i = 0; i < size; i++) {
            BlockElement.InlineElementText e = elements.get(i);
            if (e.getRenderStyle() != null) {
                colors.add(e.getRenderStyle().getFont().getColor().getColor());
            }
        }
        return colors;
    }

    /**
     * Get first color from text or 0 if text is empty
     */
    public Integer getFirstColor() {
        List<BlockElement.InlineElementText> elements = getTextElements();
        // A text made only of unstyled entries also ends with 0.
        if (elements.isEmpty()) return 0;

        for (BlockElement.InlineElementText e : elements) {
            if (e.getRenderStyle() != null) {
                return e.getRenderStyle().getFont().getColor().getColor();
            }
        }
        return 0;
    }

    private ITypeface convert(FontManager fontManager, Font font) {
        // An unknown family name gives null, and getFonttypes adds that null to its list.
        FontFamily family = fontManager.getFontFamily(font.getFontFamily().getName());
        if (family == null) {
            return null;
        }
        // Only italic versus upright is distinguished; the weight is passed on as stored.
        FontStyle.Slant slant = font.getFontStyle().isItalic() ? FontStyle.Slant.ITALIC_SLANT : FontStyle.Slant.UPRIGHT_SLANT;
        return family.getTypeface(font.getFontWeight().getWeight(), slant);
    }

    public List<ITypeface> getFonttypes(FontManager fontManager) {
        ArrayList<ITypeface> fonts = new ArrayList<>();
        List<BlockElement.InlineElementText> elements = getTextElements();
        int size = elements.size();
        for (int i = 0; i < size; i++) {
            BlockElement.InlineElementText e = elements.get(i);
            if (e.getRenderStyle() != null) {
                fonts.add(convert(fontManager, e.getRenderStyle().getFont()));
            }
        }
        return fonts;
    }

    /**
     * Sizes are returned as stored; the unit check only requires callers to ask for points.
     */
    public List<Float> getSizes(Unit unit) {
        if (unit != Unit.POINT) {
            throw new IllegalArgumentException("currently only supporting pt, because we are in mcf");
        }
        ArrayList<Float> sizes = new ArrayList<>();
        List<BlockElement.InlineElementText> elements = getTextElements();
        int size = elements.size();
        for (int i = 0; i < size; i++) {
            BlockElement.InlineElementText e = elements.get(i);
            if (e.getRenderStyle() != null) {
                sizes.add(e.getRenderStyle().getFont().getSize().getValue());
            }
        }
        return sizes;
    }

    public String getText() {
        // The block markers become line breaks, so blocks "a" and "b" give "a\nb".
        StringBuilder text = new StringBuilder();
        List<BlockElement.InlineElementText> elements = getTextElements();
        int size = elements.size();
        for (int i = 0; i < size; i++) {
            BlockElement.InlineElementText e = elements.get(i);
            text.append(e.getText());
        }
        String rawText = text.toString();
        // The empty flag is refreshed from the same text that is returned trimmed, so leading and
        // trailing spaces and line breaks are dropped.
        mTextArea.setEmptyText(rawText.trim().length() == 0);
        return rawText.trim();
    }

    /**
     * Applies to every styled block in pre-order and changes only the render tree.
     */
    public void setAlignment(BlockElement.InlineElementLayouter.Mode alignment) {
        List<BlockElement> elements = getBlockElements();
        int size = elements.size();
        for (int i = 0; i < size; i++) {
            BlockElement b = elements.get(i);
            if (b.getRenderStyle() != null) {
                b.getRenderStyle().setAlignment(alignment);
                LoggerFactory.getLogger(getClass()).debug("#-# setAlignment: " + alignment);
            }
        }
    }

    /**
     * One entry per styled block, in the same pre-order that setAlignment uses.
     */
    public List<Alignment> getAlignments() {
        ArrayList<Alignment> res = new ArrayList<>();
        List<BlockElement> elements = getBlockElements();
        int size = elements.size();
        for (int i = 0; i < size; i++) {
            BlockElement b = elements.get(i);
            if (b.getRenderStyle() != null) {
                res.add(b.getRenderStyle().getAlignment());
            }
        }
        return res;
    }

}
