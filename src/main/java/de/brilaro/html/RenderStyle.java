/*
 * Holds the resolved style of one DOM element. parse reads the tag name, the align attribute and
 * the inline style into display mode, vertical alignment, alignment, font and margins. inherit
 * copies font and alignment values from a parent style. measure turns point font sizes and pixel
 * margins into layout sizes, and createPaint builds the text paint from the font. Call parse (and
 * inherit) before measure, and measure before createPaint, because the paint's text size is the
 * font's layout size.
 */
package de.brilaro.html;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;

import de.brilaro.html.BlockElement.InlineElementLayouter.Mode;
import de.brilaro.html.BlockElement.LayoutContext;

import org.w3c.dom.Element;

public class RenderStyle {
	public static final int DISPLAY_INLINE = 0;
	public static final int DISPLAY_BLOCK = 1;
	/**
	 * Either DISPLAY_INLINE or DISPLAY_BLOCK; parse overwrites any value set earlier through
	 * setDisplay.
	 */
	private int display;
	private SimpleCSSInlineParser mCssParser;
	private StyleSurroundData surroundData;
	private Alignment alignment;
	private Font font;
	/**
	 * Set only by parse, so setAlignment must not run before parse.
	 */
	private Element mElement;
	private Mode mVerticalAlignment;
	private IGraphics mGraphics;

	public RenderStyle(IGraphics g) {
		surroundData = new StyleSurroundData();
		alignment = new Alignment();
		mVerticalAlignment = Mode.TOP;
		mGraphics = g;
		font = new Font(g);
	}

	public void setDisplay(int display){
		this.display = display;
	}
	
	public void parse(Element e) {
		mElement = e;
		mCssParser = new SimpleCSSInlineParser();
		mCssParser.parse(e, e.getAttribute("style"));

		final String tag = e.getTagName().toLowerCase();
		// The tag name is lowercased first, so "DIV" is a block too; every tag other than these
		// three becomes inline.
		if (tag.equals("div") || tag.equals("p") || tag.equals("table")) {
			display = DISPLAY_BLOCK;
		} else {
			display = DISPLAY_INLINE;
		}

		String propvalign = mCssParser.getCSSProperties().get("vertical-align");
		// Without a vertical-align property, the previous mode stays, which is TOP from the
		// constructor. "middle" in any case gives CENTER; every other value gives TOP.
		if (propvalign != null) {

			if (propvalign.toLowerCase().equals("middle")) {
				this.mVerticalAlignment = Mode.CENTER;
			} else {
				this.mVerticalAlignment = Mode.TOP;
			}
		}
		this.alignment.parse(e.getAttribute("align"));

		font.parse(mCssParser);

		surroundData.margin.left.parse(mCssParser, "margin-left");
		surroundData.margin.top.parse(mCssParser, "margin-top");
		surroundData.margin.right.parse(mCssParser, "margin-right");
		surroundData.margin.bottom.parse(mCssParser, "margin-bottom");

	}
	public void measure(LayoutContext ctx){
		// type 1: points, type 3: pixel
		if(getFont().getSize().getType() == 1){
			getFont().getSize().setLayoutSize(ctx.convert(getFont().getSize().getValue(), Unit.POINT, Unit.PIXEL));
		}
		// Pixel margins become their own layout sizes unchanged; margins of any other type get no
		// layout size here.
		if(getSurroundData().margin.top.getType() == 3){
			getSurroundData().margin.top.setLayoutSize(getSurroundData().margin.top.getValue());
		}
		
		if(getSurroundData().margin.bottom.getType() == 3){
			getSurroundData().margin.bottom.setLayoutSize(getSurroundData().margin.bottom.getValue());
		}
		
		if(getSurroundData().margin.right.getType() == 3){
			getSurroundData().margin.right.setLayoutSize(getSurroundData().margin.right.getValue());
		}
		if(getSurroundData().margin.left.getType() == 3){
			getSurroundData().margin.left.setLayoutSize(getSurroundData().margin.left.getValue());
		}
	}
	public Mode getVerticalAlignment() {
		return mVerticalAlignment;
	}

	public IPaint createPaint(LayoutContext ctx) {
		IPaint p = mGraphics.createPaint();
		p.setAntiAlias(true);
		p.setColor(getFont().getColor().getColor());
		p.setTypeface(getFont().getTypeface());
		p.setSubpixelText(true);
		if (getFont().getTextDecoration().isUnderline()) {
			p.setUnderlineText(true);
		}
		p.setTextSize(getFont().getSize().getLayoutSize());
		return p;
	}

	/**
	 * Copies the alignment mode, color, family name, weight and the raw size type and value.
	 * Margins, display, vertical alignment and text decoration are not copied, and a null parent
	 * leaves everything unchanged. The copied size still needs measure to get its layout size.
	 */
	public void inherit(RenderStyle s) {
		if (s == null) {
			return;
		}
		this.alignment.setMode(s.alignment.getMode());
		this.font.getColor().setColorModelOnly(s.font.getColor().getColor());
		this.font.getFontFamily().setNameModelOnly(s.font.getFontFamily().getName());
		this.font.getFontWeight().setWeightModelOnly(s.font.getFontWeight().getWeight());
		this.font.getSize().setRawValue(s.font.getSize().getType(), s.font.getSize().getValue());
	}

	public StyleSurroundData getSurroundData() {
		return surroundData;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	public void setAlignment(Mode m) {
		alignment.setMode(m);
		mElement.setAttribute("align", this.alignment.toString());
	}

	public int getDisplay() {
		return display;
	}

	public Font getFont() {
		return font;
	}

}
