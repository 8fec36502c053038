/*
 * Turns a design's text element into an HTML text area of a project. parseXML reads the style
 * attribute into a key/value map, joins the text under an initialText child, and stores both
 * together with the base element state under the object's lock. addAsArea later adds an HTML area
 * to the group and fills it with that text. It places the area with the given matrix and applies
 * alignment, size, color and font from the stored styles, removing the area again if anything
 * throws. Style problems go to Document.handleParseException, and the code carries on whenever
 * that call returns.
 */
package de.brilaro.cewe.card.designs.elements.impl;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.card.designs.elements.DesignElement;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Matrix3f;
import de.brilaro.html.BlockElement;
import de.brilaro.html.Unit;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

/**
 * The text element. It is added to a project as an area of type HTML, styled from the element's style attribute
 * (text-anchor, vertical-align, font-size, fill and font-family).
 */
public class Text extends ElementBase {
	public static class UnknownTextAlignmentException extends Design.ParseException {

		public UnknownTextAlignmentException() {
			super();
		}

		public UnknownTextAlignmentException(String message) {
			super(message);
		}

		public UnknownTextAlignmentException(String message, Throwable cause) {
			super(message, cause);
		}

		public UnknownTextAlignmentException(Throwable cause) {
			super(cause);
		}

		public UnknownTextAlignmentException(String message, Throwable cause, boolean enableSuppression,
											 boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}
	}

	public static class UnknownTextAnchorException extends Design.ParseException {

		public UnknownTextAnchorException() {
			super();
		}

		public UnknownTextAnchorException(String message) {
			super(message);
		}

		public UnknownTextAnchorException(String message, Throwable cause) {
			super(message, cause);
		}

		public UnknownTextAnchorException(Throwable cause) {
			super(cause);
		}

		public UnknownTextAnchorException(String message, Throwable cause, boolean enableSuppression,
										  boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}
	}

	public static class ImbalancedQuoteException extends Exception {

		public ImbalancedQuoteException() {
			super();
		}

		public ImbalancedQuoteException(String message) {
			super(message);
		}

		public ImbalancedQuoteException(String message, Throwable cause) {
			super(message, cause);
		}

		public ImbalancedQuoteException(Throwable cause) {
			super(cause);
		}

		public ImbalancedQuoteException(String message, Throwable cause, boolean enableSuppression,
										boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}
	}

	public static class MalformedStyleException extends Design.ParseException {
		public MalformedStyleException() {
			super();
		}

		public MalformedStyleException(String message) {
			super(message);
		}

		public MalformedStyleException(String message, Throwable cause) {
			super(message, cause);
		}

		public MalformedStyleException(Throwable cause) {
			super(cause);
		}

		public MalformedStyleException(String message, Throwable cause, boolean enableSuppression,
									   boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}
	}

	public static class UnknownFontException extends Design.ApplicationException {

		public UnknownFontException() {
			super();
		}

		public UnknownFontException(String message) {
			super(message);
		}

		public UnknownFontException(String message, Throwable cause) {
			super(message, cause);
		}

		public UnknownFontException(Throwable cause) {
			super(cause);
		}

		public UnknownFontException(String message, Throwable cause, boolean enableSuppression,
									boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}
	}

	/**
	 * Besides passing the layer to the base constructor, the layer is also kept in mParentLayer.
	 */
	public Text(Layer parentLayer) {
		super(parentLayer);
		mParentLayer = parentLayer;
	}

	@Override
	public DesignElement.ElementType getElementType() {
		return DesignElement.ElementType.TEXT;
	}

	/**
	 * With matches() the whole trimmed string must start and end with the same kind of quote, so
	 * `"16px"` matches but `'16px"` does not; `.` does not match line breaks, so quoted text
	 * spanning lines is left as is.
	 */
	private static Pattern sQuotePattern = Pattern.compile("(\".*\"|'.*')");

	/**
	 * Trims the input and, if it is wrapped in a matching pair of quotes, drops the outer pair and
	 * trims again; for example `  " 16px " ` gives `16px`, while a lone `"` is too short to match
	 * and comes back unchanged.
	 */
	public static String removeQuotes(String s) throws ImbalancedQuoteException {
		s = s.trim();
		Matcher m = sQuotePattern.matcher(s);
		if (!m.matches()) {
			return s;
		}
		s = m.group(1);
		return s.substring(1, s.length() - 1).trim();
	}

	/**
	 * Will look like {@code font-family:"Default"; text-anchor:"start"; font-size:"16px"; fill:"#000000"}
	 */
	protected static Map<String, String> parseStyles(String styles) throws Design.ParseException {
		String[] split = styles.split(";");

		TreeMap<String, String> ret = new TreeMap<>();
		for (String s : split) {
			try {
				// Quotes around a whole entry are removed first, so both `"fill:#000"` and
				// `fill:"#000"` are accepted.
				s = removeQuotes(s);
				if (s.isEmpty()) {
					continue; // skip e.g. trailing empty strings
				}
				int i = s.indexOf(':');
				// Takes the first colon and requires at least two characters after it, so
				// `fill:"x"` (colon at 4, length 8) passes, but `fill:x` (colon at 4, length 6) is
				// reported as malformed and skipped.
				if (i < 0 || i >= s.length() - 2) {
					Document.handleParseException(new MalformedStyleException(s));
					continue;
				} else {
					String key = s.substring(0, i);
					key = removeQuotes(key);
					String value = s.substring(i + 1);
					value = removeQuotes(value);

					if (key.isEmpty() || value.isEmpty()) {
						Document.handleParseException(new MalformedStyleException(s));
						continue;
					}
					// Only font-family values are rewritten; the suffix check ignores case, but
					// the kept part keeps its case.
					if ("font-family".equals(key)) {
						// strip a trailing style suffix to get the plain family name
						if (value.toLowerCase().endsWith("-bold")
										|| value.toLowerCase().endsWith("-italic")
										|| value.toLowerCase().endsWith("-bolditalic")
										|| value.toLowerCase().endsWith("-regular")
								) {
							// Cuts at the last hyphen only, so `Open-Sans-Italic` becomes
							// `Open-Sans` and `Arial-BOLD` becomes `Arial`.
							value = value.substring(0, value.lastIndexOf('-'));
						}
					}
					// A later entry with the same key replaces an earlier one, and keys are
					// compared case-sensitively.
					ret.put(key, value);
				}
			} catch (ImbalancedQuoteException e) {
				// On a quote error the raw entry is reported and skipped; other entries are still
				// parsed.
				Document.handleParseException(new MalformedStyleException(s, e));
			}
		}
		return ret;
	}

	// --- attributes ---
	private String mInitialText;
	/**
	 * Replaced as a whole by parseXML; it starts empty, so addAsArea before any parse uses the
	 * default alignment and sets no size, color or font.
	 */
	private Map<String, String> mStyles = new TreeMap<>();

	@Override
	public void parseXML(Element e) throws Design.ParseException {
		// DOM getAttribute returns an empty string for a missing attribute, which leads to the
		// warning branch below.
		String styles = e.getAttribute("style");
		styles = styles.trim();
		Map<String, String> style;
		if (styles.isEmpty()) {
			Log.w(getClass(), "No styles for text-element. This is most likely an error...");
			style = new TreeMap<>();
		} else {
			// Parsing happens before the lock, so if it throws, neither the styles nor the text of
			// this element change.
			style = parseStyles(styles);
		}
		// Stays null when there is no initialText child; with several such children each one
		// restarts the text at "" and the last one wins.
		String newInitialText = null;
		Node child = e.getFirstChild();
		while (child != null) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element ce = (Element) child;
				// Matched by local name, so a namespace prefix on the tag does not matter.
				if ("initialText".equals(ce.getLocalName())) {
					Node textNode = ce.getFirstChild();
					newInitialText = "";
					while (textNode != null) {
						if (textNode.getNodeType() == Node.TEXT_NODE) {
							// Only plain text nodes are joined; CDATA sections, comments and
							// nested elements are logged and left out.
							newInitialText += textNode.getNodeValue();
						} else {
							Log.d(getClass(), "Found stuff under initialText! Ignoring: "
											+ textNode.getNodeName());
						}
						textNode = textNode.getNextSibling();
					}
					if (newInitialText.isEmpty()) {
						Log.w(getClass(), "Found empty initialText! Looks strange...");
					}
				} else {
					Log.d(getClass(), "Ignoring trash under textarea: " + ce.getTagName());
				}
			}
			child = child.getNextSibling();
		}

		// Same monitor as the synchronized addAsArea, so that method sees the base state, styles
		// and text either all before or all after this update.
		synchronized (this) {
			super.parseXML(e);
			mStyles = style;
			mInitialText = newInitialText;
		}
	}

	/**
	 * Locks this element first and then the group while the area is built.
	 */
	@Override
	public synchronized Area addAsArea(Matrix3f matrix3f, ProjectDocument projectDocument, Group group,
									   List<Id> iterateUris, DataSource dsPool)
					throws Design.ParseException, UnknownFontException {
		synchronized (group) {
			Area a = projectDocument.addArea(group.getId(), SubGroupId.USER_3, AreaType.Html);
			try {
				HtmlTextEditorPPM text = HtmlTextEditorPPM.editHTML(a.getAbstraction(AreaHtml.class));


				// replace text
				if (mInitialText != null) {
					text.setText(mInitialText);
				} else {
					// Without an initialText the area gets a single space as its text.
					text.setText(" ");
				}

				// replace frame
				setAreaProperties(matrix3f, a);

				// row = vertical alignment, column = text anchor
				BlockElement.InlineElementLayouter.Mode[] displayStrings = new BlockElement.InlineElementLayouter.Mode[]{
								BlockElement.InlineElementLayouter.Mode.TOP_LEFT,
								BlockElement.InlineElementLayouter.Mode.TOP,
								BlockElement.InlineElementLayouter.Mode.TOP_RIGHT,
								BlockElement.InlineElementLayouter.Mode.LEFT,
								BlockElement.InlineElementLayouter.Mode.CENTER,
								BlockElement.InlineElementLayouter.Mode.RIGHT,
								BlockElement.InlineElementLayouter.Mode.BOTTOM_LEFT,
								BlockElement.InlineElementLayouter.Mode.BOTTOM,
								BlockElement.InlineElementLayouter.Mode.BOTTOM_RIGHT
				};
				// A missing text-anchor means column 0 (start); an unknown value is reported and
				// also falls back to column 0.
				String a1 = mStyles.get("text-anchor");
				int textAnchor = 0;
				if ("start".equals(a1)) {
					textAnchor = 0;
				} else if ("middle".equals(a1)) {
					textAnchor = 1;
				} else if ("end".equals(a1)) {
					textAnchor = 2;
				} else {
					if (a1 != null) {
						Document.handleParseException(new UnknownTextAnchorException(a1));
					}
				}
				// A missing or unknown vertical-align falls back to row 0 (top), with unknown
				// values reported.
				String a2 = mStyles.get("vertical-align");
				int vAlign = 0;
				if ("top".equals(a2)) {
					vAlign = 0;
				} else if ("middle".equals(a2)) {
					vAlign = 1;
				} else if ("bottom".equals(a2)) {
					vAlign = 2;
				} else {
					if (a2 != null) {
						Document.handleParseException(new UnknownTextAlignmentException(a2));
					}
				}

				// The index is column plus three times row; for example anchor middle (1) with
				// bottom (2) gives 1 + 6 = 7, BOTTOM, and with both defaults it gives 0, TOP_LEFT.
				text.setAlignment(displayStrings[textAnchor + 3 * vAlign]);
				String st = mStyles.get("font-size");
				if (st != null) {
					try {
						Pair<Float, Unit> fu = SVGUtils.parseDimension(st);
						Unit u = fu.getSecond();
						if (u == Unit.PIXEL) {
							float dpi = getParentDocument().getDPI();
							// The pixel size is kept only when the document DPI is zero or
							// negative.
							if (dpi > 0f) {
								// convert px to pt
								u = Unit.POINT;
								// Pixels become points by dividing by DPI and multiplying by 72;
								// 16px at 96 DPI gives 16 / 96 * 72 = 12pt.
								fu.setFirst(fu.getFirst() / dpi * 72f);
							}
						}
						text.setTextSize(fu.getFirst(), u);
					} catch (Design.ParseException e) {
						// A bad font-size is reported, and color and font are still applied.
						Document.handleParseException(e);
					}
				}
				// color
				st = mStyles.get("fill");
				if (st != null) {
					try {
						text.setColor(SVGUtils.parseColor(st));
					} catch (Design.ParseException e) {
						Document.handleParseException(e);
					}
				}

				// font
				st = mStyles.get("font-family");
				if (st != null) {
					// The name looked up is the one stripped of any weight or slant suffix during
					// parsing, and the normal upright typeface is always chosen.
					FontFamily family = SkiaGraphics.getInstance().getFontManager().getFontFamily(st);
					if (family != null) {
						text.setFont(family.getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT));
					} else {
						Document.handleParseException(new UnknownFontException("no such font-family: " + st));
					}
				}
				text.invalidate();
			} catch (Throwable t) {
				// Any throwable, including one raised from handleParseException, removes the
				// half-built area before it is rethrown, so a failed call leaves no area in the
				// project.
				projectDocument.removeArea(a.getId());
				throw t;
			}
			return a;
		}
	}

	/**
	 * Returns the parsed family name after suffix stripping, or null if no font-family was given.
	 */
	public String getFont() {
		return mStyles.get("font-family");
	}
}
