/*
 * Base for SVG text elements that are either a single element or a text area laid out line by
 * line. Text is stored with non-breaking spaces, and a text stays marked as default only while
 * edits leave its trimmed content unchanged. For text areas each setText re-applies the current
 * viewport rotation, writes the lines through subclass hooks and then places every line from the
 * font size, box height, vertical alignment and text anchor. Rotation of content, style rotation
 * and the document's default viewport rotation decide whether the box's width or height serves as
 * text height.
 */
package de.torviria.xsvg.common;

import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGLayer;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.SVGText;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.font.Rotation;
import de.torviria.xsvg.font.TextStyle;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.DefaultRectangle;
import de.torviria.xsvg.geometry.SVGRotation;

public abstract class AbstractCeWeSVGText<D extends AbstractCeWeSVGDocument<?, ? extends CeWeSVGLayer>> extends AbstractSVGRectangle implements SVGText {

    public static final String NONBREAKABLE_SPACE = "\u00A0";

    public static String useBreakableSpaces(String input) {
        // Both helpers use replaceAll, so the first argument is read as a regular expression; a
        // plain space and the non-breaking space have no special meaning there.
        return  input.replaceAll(NONBREAKABLE_SPACE, " ");
    }

    public static String useNonbreakableSpaces(String input) {
        return input.replaceAll(" ", NONBREAKABLE_SPACE);
    }

    private DefaultCeWeSVGLayer<D> parent;
    private TextStyle textStyle;
    private final boolean isTextArea;

    protected AbstractCeWeSVGText(DefaultCeWeSVGLayer<D> parent, String id, DefaultRectangle area, float fontSize, boolean isTextArea, TransformListParserFactory transformListParserFactory) throws CeWeSVGDocumentException {
        super(id, area.getUpperLeftPoint(), area.getDimension(), transformListParserFactory);
        this.parent = parent;
        // The font size is scaled by local width over scaled width. A local width of 200 and a
        // scaled width of 100 turn a font size of 12 into 24.
        float scaleFactor = getLocalSize().getWidth() / getScaledSize().getWidth();
        this.textStyle = new TextStyle(fontSize * scaleFactor);
        this.isTextArea = isTextArea;
    }

    protected void readContentRotation(SVGRotation svgRotation) {
        ViewportRotation parentRotation = getParent().getParent().getDefaultViewportRotation();
        Rotation rotation = getStyle().getRotation();
        int styleRotation = rotation != null ? rotation.getAngle() : 0;
        // Adding 360 before the modulo keeps the result in 0 to 359 for sums down to minus 360: a
        // parent at 90, an SVG angle of 180 and no style rotation give (90 - 180 + 0 + 360) % 360
        // = 270. Without an SVG rotation the document's default viewport rotation is used
        // unchanged.
        int angle = svgRotation != null ? (parentRotation.getAngle() - (int)svgRotation.getAngle() + styleRotation + 360) % 360 : 0;
        ViewportRotation viewportRotation = svgRotation != null ? ViewportRotation.getViewportRotationFromAngle(angle) : parentRotation;
        setRotationOfContent(viewportRotation);
    }

    @Override
    public DefaultCeWeSVGLayer<D> getParent() {
        return this.parent;
    }

    void setParent(DefaultCeWeSVGLayer<D> parent) {
        this.parent = parent;
    }

    @Override
    protected double getPixelToMMScale() {
        return this.getParent().getParent().getPixelToMMScale();
    }

    @Override
    public TextStyle getStyle() {
        return this.textStyle;
    }

    protected void clearDefaultText() {
        setDefaultText("");
    }

    @Override
    protected ViewportWrapper getViewport() {
        return this.parent.getParent().getViewport();
    }

    @Override
    public boolean isTextArea() {
        return this.isTextArea;
    }

    @Override
    public void setDefaultText(String newText) {
        setText(newText, true);
    }

    @Override
    public void setStyle(TextStyle style) {
        // Copies values into the existing style object instead of replacing it, so holders of the
        // old reference see the change.
        this.textStyle.updateFrom(style);
    }

    @Override
    public void setText(String newText) {
        //do not throw any exception for null text, but treat it as an empty text
        if (newText == null) {
            newText = "";
        }

        // The text stays default only if it was default and the new text, trimmed and with
        // non-breaking spaces normalized, equals the current one. A text that isn't default never
        // becomes default here.
        boolean currentTextisDefaultText = hasDefaultText();
        boolean isDefaultText = currentTextisDefaultText ?
                useBreakableSpaces(getText()).trim().equals(useBreakableSpaces(newText.trim())) :
                currentTextisDefaultText;
        setText(useNonbreakableSpaces(newText), isDefaultText);
        if (isTextArea()) {
            // Line positions are recomputed after the text is written, because the line count
            // comes from the newly written lines.
            updateAreaTextPositions();
        }
    }

    protected void setText(final String newText, final boolean isDefaultText) {
        setIsDefaultText(isDefaultText);
        if (isTextArea()) {
            // For areas the content rotation is reset to the current viewport rotation before
            // writing, and this value feeds the later layout.
            setRotationOfContent(getRotationForNewContent());
            setTextForArea(newText);
        } else {
            setTextToElement(newText);
        }
    }

    protected void updateAreaTextPositions() {
        Rotation rotateStyleAttribute = getStyle().getRotation();
        int viewportRotation = getParent().getParent().getDefaultViewportRotation().getAngle();
        // The area is turned by the default viewport angle plus the style rotation, minus the
        // content rotation. The style rotation is read without a null check.
        int rotation = viewportRotation + rotateStyleAttribute.getAngle() - getRotationOfContent().getAngle();
        setTextAreaRotation(new SVGRotation(rotation, null));
        double x = getTextXOffset();
        double y = getTextFirstLineOffset();
        double baseLineOffset = getBaseLineOffset();
        double lineHeight = getTextLineOffset() - baseLineOffset;
        // Each line moves down first by the baseline offset and then by the rest of the line
        // offset. At font size 10 the baseline is 9 and the default line offset 13, so baselines
        // fall at first offset + 9, + 22, + 35 and so on.
        for(int i = 0; i < getLineCount(); i++) {
            y = y + baseLineOffset;
            setTextLineLocation(i, new DefaultPoint(x, y));
            y = y + lineHeight;
        }
    }

    /**
     * Returns the offset of the base line.
     */
    private double getBaseLineOffset() {
        return getBaseLineOffset(getFontSize());
    }

    private double getDefaultLineOffset() {
        return getDefaultLineOffset(getFontSize());
    }

    protected static double getBaseLineOffset(float fontSize) {
        return fontSize * 0.9d;
    }

    protected static double getDefaultLineOffset(float fontSize) {
        return fontSize * 1.3d;
    }

    protected static double getTextWidth(TextStyle textStyle, String text) {
        float fontSize = textStyle.getFontSize().getPxSize();
        //rough estimate with a width/char ratio of 0.4, at least one font size
        return Math.max(text.length() * fontSize * 0.4d, fontSize);
    }

    private float getFontSize() {
        return getStyle().getFontSize().getPxSize();
    }

    private double getLastLineOffset() {
        return getDefaultLineOffset();
    }

    /**
     * Returns offset of the first line (normally negative), based on.
     * <ul>
     * <li> font-size (incl. ascendant/descendant offsets)
     * <li> text line height (effected through number of lines)
     * <li> vertical align setting (bottom, middle)
     * </ul>
     */
    private double getTextFirstLineOffset() {
        // The default offset -h/2 puts the first line at the top of a box centred on the origin.
        // For BOTTOM with h = 100, font size 10 and 3 lines: -50 + 100 - 13 - 2 * 13 = 11, so the
        // baselines land at 20, 33 and 46. MIDDLE gives -50 + 0.5 * (100 - 13 - 26) = -19.5. Every
        // other alignment keeps -50.
        double textHeight = getTextHeight();
        double defaultOffset = -0.5 * textHeight;
        if (getStyle() == null || getStyle().getVerticalAlign() == null) {
            return defaultOffset;
        }
        int lineCount = getLineCount();
        switch (getStyle().getVerticalAlign()) {
            case BOTTOM:
                if (lineCount > 0) {
                    return defaultOffset + textHeight - getLastLineOffset() - (lineCount - 1) * getTextLineOffset();
                }
                // without lines handled like MIDDLE
            case MIDDLE:
                return defaultOffset + 0.5 * (textHeight - getLastLineOffset()
                        - (lineCount - 1) * getTextLineOffset());
            default:
                return defaultOffset;
        }
    }

    /**
     * Returns line offset, based on line count (more than one line) and vertical align settings (justify).
     *
     * @return line offset
     */
    private double getTextLineOffset() {
        if (getStyle() == null || getStyle().getVerticalAlign() == null){
            return getDefaultLineOffset();
        }
        float textHeight = getTextHeight();
        switch (getStyle().getVerticalAlign()) {
            case JUSTIFY:
                int lineCount = getLineCount();
                if (lineCount > 1) {
                    // Spreads the lines so the last one ends at the bottom: h = 100, font size 10
                    // (last line offset 13) and 3 lines give (100 - 13) / 2 = 43.5. One line or
                    // any other alignment keeps 1.3 times the font size.
                    return (textHeight - getLastLineOffset()) / (lineCount - 1); // justify text
                }
        }
        return getDefaultLineOffset();
    }

    private float getTextHeight() {
        // When the content is turned by a quarter relative to the document, the box width serves
        // as text height.
        return hasDimonsionSwappedContent() ? getLocalSize().getWidth() : getLocalSize().getHeight();
    }

    protected boolean hasDimonsionSwappedContent() {
        Rotation rotateStyleAttribute = getStyle().getRotation();
        ViewportRotation originalViewportRotation = getParent().getParent().getDefaultViewportRotation();
        int contentAngle = getRotationOfContent().getAngle();
        int rotateAngle = rotateStyleAttribute.getAngle();
        // Compares the dimension swapping of content angle plus style rotation with that of the
        // document's default viewport rotation; only a difference between the two counts as
        // swapped.
        ViewportRotation newRotation = ViewportRotation.getViewportRotationFromAngle(contentAngle + rotateAngle);
        return (newRotation.isDimensionSwapping() != originalViewportRotation.isDimensionSwapping());
    }

    private double getTextXOffset() {
        if (getStyle() == null || getStyle().getTextAnchor() == null) {
            return 0;
        }
        float width;
        if (hasDimonsionSwappedContent()) {
            width = getLocalSize().getHeight();
        } else {
            width = getLocalSize().getWidth();
        }
        // END shifts by half the width to the right, MIDDLE stays at 0, and any other anchor
        // starts half the width to the left; with no style or anchor the offset is 0.
        switch (getStyle().getTextAnchor()) {
            case END:
                return width / 2.0;
            case MIDDLE:
                return 0.0;
            default:
                return -width / 2.0;
        }
    }

    protected abstract void setTextAreaRotation(final SVGRotation newRotation);

    protected abstract void setTextLineLocation(final int lineNo, final Point newLocation);

    protected abstract void setTextForArea(final String newText);

    protected abstract void setTextToElement(final String newText);

    protected abstract int getLineCount();

    @Override
    protected ViewportRotation getRotationForNewContent() {
        return getParent().getParent().getViewportRotation();
    }

    @Override
    public abstract String getText();

    @Override
    public AbstractCeWeSVGText<D> clone() throws CloneNotSupportedException {
        // The style is deep copied so that setStyle on the clone doesn't change the original,
        // while the parent layer stays shared.
        AbstractCeWeSVGText<D> clone = (AbstractCeWeSVGText<D>) super.clone();
        clone.textStyle = clone.textStyle.clone();
        return clone;
    }

    @Override
    public abstract void synchronizeTextStyle();

}
