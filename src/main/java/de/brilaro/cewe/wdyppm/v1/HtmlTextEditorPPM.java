/*
 * Wraps an AreaHtml's HTML markup in a parsed DOM and an HTMLEngine render tree laid out to the
 * area's size, so text, color, font, size, alignment and style can be read and changed. Getters
 * walk the render tree for text fragments or block elements. Setters change the render styles of
 * those fragments or blocks in place. Those changes reach the area's markup only when invalidate()
 * serializes the render tree. Any later rebuildEngine() call discards edits that were not
 * serialized first, because it re-parses the markup. updateText captures the current formatting,
 * replaces the text, then reapplies the first value of each formatting property.
 */
package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.core.graphics.RectF;
import de.brilaro.core.text.UtilText;
import de.brilaro.core.xml.dom.XML;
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
import java.util.EnumSet;
import java.util.List;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class HtmlTextEditorPPM {
	public enum StyleFlags {
		BOLD, UNDERLINED, ITALIC;

		/**
		 * Returns a new empty set on each call, so the caller may add flags without affecting
		 * anyone else.
		 */
		static EnumSet<StyleFlags> NORMAL_STYLE() {
			return EnumSet.noneOf(StyleFlags.class);
		}
	}

	private static final String BASE_HTML_SPINETEXT_TEMPLATE = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\"> "
			+ "<html> "
			+ "<head> "
			+ "<meta name=\"qrichtext\" content=\"1\" charset=\"UTF-8\" /> "
			+ "<style type=\"text/css\"> "
			+ "p,li { \twhite-space: pre-wrap; } "
			+ "</style> "
			+ "</head> "
			+ "<body "
			+ "\tstyle=\"font-family: 'Arial'; vertical-align:middle; font-size: 16pt; font-weight: 400; font-style: normal;\">$CONTENT"
			+ "</body> " + "</html>";

	/**
	 * Skeleton used by resetWithText, and used with an empty body when the markup cannot be
	 * parsed; $CONTENT is replaced by the paragraphs, which sit inside a single table cell.
	 */
	private static final String BASE_HTML_TEMPLATE =
	"<html> "
			+ "<head> "
			+ "<meta name=\"qrichtext\" content=\"1\" charset=\"UTF-8\"/> "
			+ "<style type=\"text/css\"> "
			+ "p,li { \twhite-space: pre-wrap; } "
			+ "</style> "
			+ "</head> "
			+ "<body "
			+ "\tstyle=\"font-family: 'Arial'; font-size: 16pt; font-weight: 400; font-style: normal;\"> "
			+ "\t<table "
			+ "\t\tstyle=\"-qt-table-type: root; margin-top: 5px; margin-bottom: 5px; margin-left: 5px; margin-right: 5px;\"> "
			+ "\t\t<tr> "
			+ "\t\t\t<td style=\"border: none;\"> "
			+ "\t\t\t\t$CONTENT "
			+ "\t\t\t</td> " + "\t\t</tr> " + "\t</table> "
			+ "</body> " + "</html>";

	/**
	 * One paragraph per text line, with zero margins and indent; $CONTENT receives the already
	 * escaped line.
	 */
	private static final String BASE_CONTENT_TEMPLATE = "<p align=\"left\" style=\"margin-left: 0px;margin-right: 0px;margin-bottom: 0px;text-indent: 0px;margin-top: 0px;-qt-block-indent: 0;\">$CONTENT</p>";
	/**
	 * mXml caches the parsed DOM of the area's markup; getFormattedText re-parses only after it is
	 * set to null.
	 */
	private AreaHtml mTextArea;
	private Document mXml;

	/**
	 * Serializes and deserializes into a virtual DOM to ease the work
	 */
	private HTMLEngine mEngine;

	/**
	 * Instances come from editHTML; the engine is built at once, so getters work straight after
	 * construction.
	 */
	private HtmlTextEditorPPM(AreaHtml textArea) {
		mTextArea = textArea;
		rebuildEngine();
	}

	/**
	 * Switches to another area and rebuilds from its markup; pending style edits on the previous
	 * engine are dropped.
	 */
	public void setTextArea(AreaHtml textArea) {
		mTextArea = textArea;
		rebuildEngine();
	}

	public static HtmlTextEditorPPM editHTML(AreaHtml textArea) {
		return new HtmlTextEditorPPM(textArea);
	}

	/**
	 * Changes font size in 1pt steps until the laid-out bounds fit the area. With a positive
	 * maxTextSize it starts there and only shrinks. Otherwise it may grow while the text is
	 * smaller than the area in either dimension, until a shrink has followed a growth. Example
	 * with no max: 16pt fits, so it grows to 17, 18, 19 and 20. At 20 the text overflows, so it
	 * shrinks to 19. Now both didUp and didDown are set, so the loop stops once 19 fits.
	 */
	private void setTextSizeToFitArea(float maxTextSize) {
		boolean hadTry = false;

		if (maxTextSize > 0) {
			setTextSize(maxTextSize, Unit.POINT);
			hadTry = true;
		}
		// check if we require scaling
		boolean didUp = false;
		boolean didDown = false;
		while (true) {
			// persist the geometry
			String xmlText = mEngine.serializeRenderTree();
			mTextArea.setMarkup(xmlText);
			rebuildEngine();

			if (getBounds().width() > mTextArea.getArea().getWidth() || getBounds().height() > mTextArea.getArea().getHeight()) {
				// getTextSize reads the first styled fragment and setTextSize writes every
				// fragment, so mixed sizes become uniform here.
				setTextSize(getTextSize(Unit.POINT) - 1, Unit.POINT);
				didDown = true;
			} else if (!hadTry && (getBounds().width() < mTextArea.getArea().getWidth() || getBounds().height() < mTextArea.getArea().getHeight()) && (!didUp || !didDown)) {
				setTextSize(getTextSize(Unit.POINT) + 1, Unit.POINT);
				didUp = true;
			} else {
				break;
			}
		}
	}

	/**
	 * Load the mXml and rebuild the text node structure
	 */
	private void rebuildEngine() {
		// Clearing the cache forces getFormattedText to re-parse the area's current markup instead
		// of returning the old document.
		mXml = null;
		mXml = getFormattedText();
		// Both parsers failed or the markup is null, so an empty skeleton is written to give the
		// engine a document to build from.
		if (mXml == null) {
			mTextArea.setMarkup(BASE_HTML_TEMPLATE.replace("$CONTENT", ""));
			mXml = getFormattedText();
		}
		mEngine = new HTMLEngine(SkiaGraphics.getInstance());
		mEngine.buildRenderTree(mXml);
		// Layout uses the area's own width and height, which is what makes getBounds comparable
		// with the area in setTextSizeToFitArea.
		mEngine.layoutRenderTree(mTextArea.getArea().getWidth(), mTextArea.getArea().getHeight());
	}

	private RectF getBounds() {
		return mEngine.getBounds();
	}

	/**
	 * Parses only when nothing is cached. It tries the strict XML loader first and falls back to
	 * the lenient one. If both fail, the errors are logged and null is returned.
	 */
	private Document getFormattedText() {
		if (mXml == null && mTextArea.getMarkup() != null) {
			try {
				mXml = XML.load(mTextArea.getMarkup()).getDocumentElement().getDelegate().getOwnerDocument();
			} catch (Exception e) {
				LoggerFactory.getLogger(getClass()).error("failed to parse xml using strict parser", e);
				try {
					mXml = XMLHelper.loadMisformed(mTextArea.getMarkup(), "UTF-8");
				} catch (Exception e2) {
					LoggerFactory.getLogger(getClass()).error("failed to parse xml using slurper", e2);
				}
			}
		}
		return mXml;
	}

	/**
	 * returns the serialized text fragments
	 */
	private List<InlineElementText> getTextElements() {
		// Example: a root block holding blocks with the words "Hi" and "you" yields Hi, \n, you,
		// \n, \n; trimming trailing newlines leaves Hi, \n, you.
		ArrayList<InlineElementText> res = new ArrayList<BlockElement.InlineElementText>();
		getRecursiveElements(res, mEngine.getRenderTree());

		// final \n is too much
		while (res.size() > 0 && res.get(res.size() - 1).getText().equals("\n"))
			res.remove(res.size() - 1);
		return res;
	}

	private List<BlockElement> getBlockElements() {
		ArrayList<BlockElement> res = new ArrayList<BlockElement>();
		getRecursiveBlockElements(res, mEngine.getRenderTree());
		return res;
	}

	/**
	 * Only block elements (type 2) are collected and descended into; any other child ends that
	 * branch.
	 */
	private void getRecursiveBlockElements(ArrayList<BlockElement> res, FormatableElement rootElem) {
		// type 2: block element
		if (rootElem.getType() == 2) {
			BlockElement currentBlock = (BlockElement) rootElem;
			res.add(currentBlock);
			List<FormatableElement> subElem = currentBlock.getChildren();
			for (FormatableElement formatableElement : subElem) {
				getRecursiveBlockElements(res, formatableElement);
			}

		}
	}

	private void getRecursiveElements(ArrayList<InlineElementText> res, FormatableElement rootElem) {
		// type 1: inline word element, type 2: block element
		if (rootElem.getType() == 1) {

			InlineElementWord word = (InlineElementWord) rootElem;
			res.addAll(word.getTextFragments());

		} else if (rootElem.getType() == 2) {
			BlockElement currentBlock = (BlockElement) rootElem;

			List<FormatableElement> subElem = currentBlock.getChildren();
			for (FormatableElement formatableElement : subElem) {
				getRecursiveElements(res, formatableElement);
			}
			// A newline fragment follows each block's children, so paragraph breaks show up in
			// getText.
			res.add(new InlineElementText(null, "\n", null));
		}
	}

	/**
	 * Recolors every fragment that has a render style; call invalidate to persist the change.
	 */
	public void setColor(int color) {
		List<InlineElementText> tokens = ensureTokens();
		for (int i = 0, n = tokens.size(); i < n; i++) {
			InlineElementText textElement = tokens.get(i);
			if (textElement.getRenderStyle() != null) {
				textElement.getRenderStyle().getFont().getColor().setColor(color);

			}
		}
	}

	public void setFont(ITypeface font) {
		List<InlineElementText> tokens = ensureTokens();
		for (int i = 0, n = tokens.size(); i < n; i++) {
			InlineElementText token = tokens.get(i);
			if (token.getRenderStyle() != null) {
				token.getRenderStyle().getFont().setThroughAndroidFont(font);
			}
		}
	}

	/**
	 * If the tree has no fragments, the area is reset to a single space paragraph, which also
	 * marks it empty and drops unserialized edits. InternalError is thrown only if even that
	 * yields no fragments.
	 */
	private List<InlineElementText> ensureTokens() {
		List<InlineElementText> tokens = getTextElements(); // if size() == 0, then there is no data which we can use
		if (tokens.size() == 0) {
			resetWithText("");
			tokens = getTextElements();
			if (tokens.size() == 0) {
				throw new InternalError();
			}
		}
		return tokens;
	}

	/**
	 * Returns one flag set per fragment, in text order; a fragment without a render style gets an
	 * empty set.
	 */
	public List<EnumSet<StyleFlags>> getTextStyles() {
		List<EnumSet<StyleFlags>> res = new ArrayList<EnumSet<StyleFlags>>(4);
		List<InlineElementText> tokens = ensureTokens();

		for (int i = 0, n = tokens.size(); i < n; i++) {
			InlineElementText token = tokens.get(i);
			EnumSet<StyleFlags> styleFlags = EnumSet.noneOf(StyleFlags.class);
			if (token.getRenderStyle() != null) {

				if (token.getRenderStyle().getFont().getTextDecoration().isUnderline()) {
					styleFlags.add(StyleFlags.UNDERLINED);
				}
				if (token.getRenderStyle().getFont().getFontStyle().isItalic()) {
					styleFlags.add(StyleFlags.ITALIC);
				}
				// Semibold or heavier counts as BOLD, and setTextStyle writes BOLD_WEIGHT back, so
				// a semibold fragment becomes bold after a read-then-write round trip.
				if (token.getRenderStyle().getFont().getFontWeight().getWeight().getValue() >= FontStyle.Weight.SEMIBOLD_WEIGHT.getValue()) {
					styleFlags.add(StyleFlags.BOLD);
				}
			}
			res.add(styleFlags);
		}
		return res;
	}

	/**
	 * Every flag is applied to every styled fragment: an absent flag resets that attribute, so an
	 * empty set gives normal weight, no underline and upright text.
	 */
	public void setTextStyle(EnumSet<StyleFlags> flags) {
		// this is the implementation to change format in the HTMLEngine library
		List<InlineElementText> tokens = ensureTokens();

		for (int i = 0, n = tokens.size(); i < n; i++) {
			InlineElementText token = tokens.get(i);
			if (token.getRenderStyle() != null) {

				token.getRenderStyle().getFont().getFontWeight().setWeight(flags.contains(StyleFlags.BOLD) ? FontStyle.Weight.BOLD_WEIGHT : FontStyle.Weight.NORMAL_WEIGHT, true);
				token.getRenderStyle().getFont().getTextDecoration().setUnderline(flags.contains(StyleFlags.UNDERLINED), true);
				token.getRenderStyle().getFont().getFontStyle().setItalic(flags.contains(StyleFlags.ITALIC), true);

			}
		}
	}

	public void resetWithText(String text) {
		resetWithText(text, true);
	}

	/**
	 * Rebuilds the markup from plain text, so all existing formatting is lost. The empty flag uses
	 * the trimmed text, so whitespace-only input counts as empty.
	 */
	private void resetWithText(String text, boolean invalidate) {
		mTextArea.setEmpty(text.trim().length() == 0);
		// An empty string becomes one space so that a paragraph still carries a text fragment and
		// render style.
		if (text.length() == 0) {
			text = " ";
		}

		// Example: "a<b\nc" is escaped to "a&lt;b\nc" and split into "a&lt;b" and "c", giving two
		// paragraphs inside the table cell.
		String[] lines = UtilText.split(escapeHtml(text), '\n', true);
		StringBuffer content = new StringBuffer();
		for (String l : lines) {
			content.append(BASE_CONTENT_TEMPLATE.replace("$CONTENT", l));
		}

		String xml = BASE_HTML_TEMPLATE.replace("$CONTENT", content);
		mTextArea.setMarkup(xml);

		if (invalidate) {
			rebuildEngine();
		}

	}

	/**
	 * Ampersands are replaced first so that the & in the &lt; and &gt; added afterwards is not
	 * escaped again; "a<b" becomes "a&lt;b", not "a&amp;lt;b".
	 */
	private String escapeHtml(String string) {
		// Every '&', '<' and '>' is rewritten as an entity.
		return string.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public void setText(String text) {
		updateText(text);
	}

	/**
	 * The formatting is read before resetWithText, which discards it. Only the first color, font,
	 * alignment, size and style set are reapplied, so text with mixed formatting comes out
	 * uniformly formatted like its first fragment or block.
	 */
	public void updateText(String text) {
		List<Integer> colors = getColors();
		List<ITypeface> fonts = getFonttypes(SkiaGraphics.getInstance().getFontManager());
		List<Alignment> align = getAlignments();
		List<Float> sizes = getSizes(Unit.POINT);
		List<EnumSet<StyleFlags>> segments = getTextStyles();
		resetWithText(text, true);

		if (colors.size() > 0) {
			setColor(colors.get(0));
		}
		if (fonts.size() > 0) {
			setFont(fonts.get(0));
		}
		if (align.size() > 0) {
			setAlignment(align.get(0).getMode());
		}
		if (sizes.size() > 0) {
			setTextSize(sizes.get(0), Unit.POINT);
		}
		if (segments.size() > 0) {
			setTextStyle(segments.get(0));
		}
		// invalidate writes the reapplied styles into the markup (and may auto-fit the size);
		// rebuildEngine then re-parses that markup so the engine and the cached DOM match it.
		invalidate();
		rebuildEngine();
	}

	/**
	 * re-renders and serializes the text. Updates the markup and the XML.
	 */
	public void invalidate() {
		// Serializes the engine's current state, including unsaved style edits, back into the
		// area's markup.
		String str = mEngine.serializeRenderTree();

		// mainly required to create default string if the markup is empty so that all element are available in the dom
		mTextArea.setMarkup(str);

		mXml = getFormattedText();

		// Auto-fit runs only for areas that request it; a non-positive max lets
		// setTextSizeToFitArea grow as well as shrink.
		if (mTextArea.isAutomaticallyManagedTextSize()) {
			setTextSizeToFitArea(mTextArea.getMaxAutoTextSize());
		}
	}

	/**
	 * DIP is converted to points first, and any other non-point unit throws. This does not use
	 * ensureTokens, so with no fragments it does nothing.
	 */
	public void setTextSize(float size, Unit unit) {
		if (unit == Unit.DIP) {
			size = Scalar.dipToPt(size);
			unit = Unit.POINT;
		}
		if (unit != Unit.POINT) {
			throw new IllegalArgumentException("currently only supporting pt, because we are in mcf");
		}
		List<InlineElementText> tokens = getTextElements();
		for (int i = 0, n = tokens.size(); i < n; i++) {
			InlineElementText token = tokens.get(i);
			if (token.getRenderStyle() != null) {
				token.getRenderStyle().getFont().getSize().setValue(size, unit);
			}
		}
	}

	/**
	 * Returns the size of the first styled fragment, or 0 when no fragment has a render style.
	 */
	public float getTextSize(Unit unit) {
		if (unit != Unit.POINT) {
			// even though we are using skia, where the size can always be converted, we only emulate the unit :-(
			throw new IllegalArgumentException("currently only supporting pt, because we are in mcf");
		}
		// most significant (first) wins
		List<InlineElementText> tokens = getTextElements();
		for (int i = 0, n = tokens.size(); i < n; i++) {
			InlineElementText token = tokens.get(i);
			if (token.getRenderStyle() != null) {
				return token.getRenderStyle().getFont().getSize().getValue();
			}
		}
		return 0;
	}

	/**
	 * One color per styled fragment, in text order; empty when there are no styled fragments.
	 */
	public List<Integer> getColors() {
		ArrayList<Integer> res = new ArrayList<Integer>();
		List<InlineElementText> tokens = getTextElements();
		for (int i = 0, n = tokens.size(); i < n; i++) {
			InlineElementText token = tokens.get(i);
			if (token.getRenderStyle() != null) {
				res.add(token.getRenderStyle().getFont().getColor().getColor());
			}
		}
		return res;
	}

	/**
	 * Returns 0 both when there are no fragments and when none of them is styled.
	 */
	public Integer getFirstColor() {
		List<InlineElementText> tokens = getTextElements();
		if (tokens.isEmpty()) {
			return 0;
		}
		// Uses the first fragment that has a render style, like the other getters.
		for (InlineElementText token : tokens) {
			if (token.getRenderStyle() != null) {
				return token.getRenderStyle().getFont().getColor().getColor();
			}
		}
		return 0;
	}

	/**
	 * Looks up the family by name and picks the face by the fragment's weight and italic flag;
	 * returns null if the font manager has no such family.
	 */
	private ITypeface convert(FontManager fm, Font font) {
		FontFamily fontFamily = fm.getFontFamily(font.getFontFamily().getName());
		FontStyle.Weight wght = font.getFontWeight().getWeight();
		FontStyle.Slant slnt = font.getFontStyle().isItalic() ? FontStyle.Slant.ITALIC_SLANT : FontStyle.Slant.UPRIGHT_SLANT;

		if (fontFamily == null) {
			return null;
		}
		return fontFamily.getTypeface(wght, slnt);
	}

	/**
	 * One entry per styled fragment; entries are null where convert finds no family.
	 */
	public List<ITypeface> getFonttypes(FontManager fm) {
		ArrayList<ITypeface> res = new ArrayList<ITypeface>();
		List<InlineElementText> tokens = getTextElements();
		for (int i = 0, n = tokens.size(); i < n; i++) {
			InlineElementText token = tokens.get(i);
			if (token.getRenderStyle() != null) {
				res.add(convert(fm, token.getRenderStyle().getFont()));
			}
		}
		return res;
	}

	/**
	 * Only points are accepted; returns one size per styled fragment.
	 */
	public List<Float> getSizes(Unit unit) {
		if (unit != Unit.POINT) {
			throw new IllegalArgumentException("currently only supporting pt, because we are in mcf");
		}
		ArrayList<Float> res = new ArrayList<Float>();
		List<InlineElementText> tokens = getTextElements();
		for (int i = 0, n = tokens.size(); i < n; i++) {
			InlineElementText token = tokens.get(i);
			if (token.getRenderStyle() != null) {
				res.add(token.getRenderStyle().getFont().getSize().getValue());
			}
		}
		return res;
	}

	/**
	 * Concatenates all fragments, including block newlines. As a side effect it updates the area's
	 * empty flag. The returned text is trimmed.
	 */
	public String getText() {
		StringBuilder res = new StringBuilder();
		List<InlineElementText> tokens = getTextElements();
		for (int i = 0, n = tokens.size(); i < n; i++) {
			InlineElementText token = tokens.get(i);
			res.append(token.getText());
		}
		String text = res.toString();
		mTextArea.setEmpty(text.trim().length() == 0);
		return text.trim();
	}

	/**
	 * Sets the same mode on every styled block element, nested ones included.
	 */
	public void setAlignment(Mode alignMode) {
		List<de.brilaro.html.BlockElement> blocks = getBlockElements();
		for (de.brilaro.html.BlockElement blockElement : blocks) {
			if (blockElement.getRenderStyle() != null) {
				blockElement.getRenderStyle().setAlignment(alignMode);
				LoggerFactory.getLogger(getClass()).debug("#-# setAlignment: {}", alignMode);
			}
		}

	}

	/**
	 * One alignment per styled block, in depth-first order, with the outer blocks before their
	 * children.
	 */
	public List<Alignment> getAlignments() {
		ArrayList<Alignment> res = new ArrayList<Alignment>();
		List<de.brilaro.html.BlockElement> blocks = getBlockElements();
		for (de.brilaro.html.BlockElement blockElement : blocks) {
			if (blockElement.getRenderStyle() != null) {
				Alignment alignment = blockElement.getRenderStyle().getAlignment();
				res.add(alignment);
			}
		}
		return res;
	}

	/**
	 * Returns the font family names of all text fragments which have a render style
	 */
	public List<String> getFontFamilies() {
		List<String> res = new ArrayList<>(8);
		List<InlineElementText> tokens = getTextElements();
		for (int i = 0, n = tokens.size(); i < n; i++) {
			InlineElementText textElement = tokens.get(i);
			if (textElement.getRenderStyle() != null) {
				res.add(textElement.getRenderStyle().getFont().getFontFamily().getName());
			}
		}
		return res;
	}

}
