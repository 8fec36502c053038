/*
 * Models one styled text entry of a design style, read from a <text> element in two stages:
 * unmarshal(Element) maps the element's attributes into the raw string holder XML, and
 * unmarshal(XML) parses those strings into typed fields. The raw XML is kept so that join can
 * merge two entries of the same type attribute by attribute and parse the result again, with the
 * other entry's set attributes winning. The setters change only the typed fields and leave mXml
 * alone, so a later join still works from the strings of the last unmarshal.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

@Root(name = "text")
public class Text implements CustomUnmarshalling, JoinableElement<Text> {
    /**
     * Raw attribute strings from the last unmarshal; joinAttributes merges these, not the typed
     * fields below.
     */
    XML mXml;
    String mType;
    String mFont;
    float mFontSizeDp;
    Color mFontColor;
    FontWeight mFontWeight;
    AlignmentHorizontalEnum mAlignmentHorizontal;
    AlignmentVerticalEnum mAlignmentVertical;
    float mPaddingHorizontal;
    float mPaddingVertical;
    float mOutlineWidth;
    Color mOutlineColor;
    boolean mGsel;
    Color mBackgroundColor;
    @Nullable
    FontStyle mFontStyle;

    @Nullable
    TextDecoration mTextDecoration;

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getFont() {
        return mFont;
    }

    public void setFont(String font) {
        mFont = font;
    }

    public float getFontSizeDp() {
        return mFontSizeDp;
    }

    public void setFontSizeDp(float fontSizeDp) {
        mFontSizeDp = fontSizeDp;
    }

    public Color getFontColor() {
        return mFontColor;
    }

    public void setFontColor(Color fontColor) {
        mFontColor = fontColor;
    }

    public FontWeight getFontWeight() {
        return mFontWeight;
    }

    public void setFontWeight(FontWeight fontWeight) {
        mFontWeight = fontWeight;
    }

    public AlignmentHorizontalEnum getAlignmentHorizontal() {
        return mAlignmentHorizontal;
    }

    public void setAlignmentHorizontal(AlignmentHorizontalEnum alignmentHorizontal) {
        mAlignmentHorizontal = alignmentHorizontal;
    }

    public AlignmentVerticalEnum getAlignmentVertical() {
        return mAlignmentVertical;
    }

    public void setAlignmentVertical(AlignmentVerticalEnum alignmentVertical) {
        mAlignmentVertical = alignmentVertical;
    }

    public float getPaddingHorizontal() {
        return mPaddingHorizontal;
    }

    public float getPaddingVertical() {
        return mPaddingVertical;
    }

    public float getOutlineWidth() {
        return mOutlineWidth;
    }

    public void setPaddingHorizontal(int paddingHorizontal) {
        mPaddingHorizontal = paddingHorizontal;
    }

    public void setPaddingVertical(int paddingVertical) {
        mPaddingVertical = paddingVertical;
    }

    public void setOutlineWidth(int outlineWidth) {
        mOutlineWidth = outlineWidth;
    }

    public Color getOutlineColor() {
        return mOutlineColor;
    }

    public void setOutlineColor(Color outlineColor) {
        mOutlineColor = outlineColor;
    }

    public boolean isGsel() {
        return mGsel;
    }

    public void setGsel(boolean gsel) {
        mGsel = gsel;
    }

    public Color getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public FontStyle getFontStyle() {
        return mFontStyle;
    }

    public void setFontStyle(FontStyle fontStyle) {
        mFontStyle = fontStyle;
    }

    public TextDecoration getTextDecoration() {
        return mTextDecoration;
    }

    public void setTextDecoration(TextDecoration textDecoration) {
        mTextDecoration = textDecoration;
    }

    public XML getXml() {
        return mXml;
    }

    /**
     * Merges the XML attributes of both texts of the same type; attributes set in the other text win.
     * Returns null if the types differ.
     */
    public Text joinAttributes(Text other) throws UnmarshallingException {
        // Only texts with equal type merge, and a null return tells Utils.joinCollections2 to try
        // the next candidate. getType is null until unmarshal has run, so both texts must be
        // unmarshalled before they are joined.
        if(!getType().equals(other.getType())){
            return null;
        }

        // Merging happens on raw strings so that parsing and its defaults run once, after the
        // merge: if this text has fontSize "12" and the other has none, the result keeps "12"
        // rather than whatever the other text parsed for a missing value.
        XML copy = getXml();
        XML a = copy;
        XML b = other.getXml();

        XML result = new XML();

        Class clazz = XML.class;
        // Every declared field of XML is copied, so a newly added @Attribute field is merged
        // without changes here; each value is the other text's string when it is non-null, else
        // this text's.
        for(Field field: clazz.getDeclaredFields()){
            try {
                field.set(result, secondOrFirst(field.get(a),field.get(b)));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        Text text =  new Text();
        // Parses the merged strings through the XML overload, which also stores result as the new
        // text's mXml, so the joined text can itself be joined again.
        text.unmarshal(result);
        return text;
    }

    @Override
    public Text join(Text other) throws UnmarshallingException {
        // A join merges the attributes of both texts and yields null if their types differ.
        return joinAttributes(other);
    }

    /**
     * Picks second unless it is null, e.g. ("Arial", null) gives "Arial" and ("Arial", "Serif")
     * gives "Serif"; an empty string still counts as set.
     */
    private static <T> T secondOrFirst(T first, T second){
        return second == null ? first : second;
    }

    @Override
    public void unmarshal(Element element) throws UnmarshallingException {
        try {
            XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
            // The reflection unmarshaller fills the XML holder from the element's attributes; an
            // UnmarshallingException passes through unchanged, while any other exception is
            // wrapped.
            XML xml = unmarshaller.unmarshal(element, XML.class);
            mXml = xml;
            unmarshal(xml);
        } catch (UnmarshallingException e) {
            throw e;
        } catch (Exception e) {
            throw new UnmarshallingException(e);
        }
    }

    protected void unmarshal(XML xml) throws UnmarshallingException {
        try {
            mXml = xml;
            // type and font are trimmed without a null check, so when either attribute is missing
            // the trim throws and the catch turns it into an UnmarshallingException.
            mType = xml.type.trim();
            mFont = xml.font.trim();
            mFontSizeDp = FontSize.parseFontSizeDp(xml.fontSize, 18f);
            mFontWeight = FontWeight.fromXML(xml.fontWeight, FontWeight.NORMAL);
            mFontColor = Color.fromXML(xml.fontColor, "#000000");
            mAlignmentHorizontal = AlignmentHorizontalEnum.fromXML(xml.alignmentHorizontal, AlignmentHorizontalEnum.LEFT);
            mAlignmentVertical = AlignmentVerticalEnum.fromXML(xml.alignmentVertical, AlignmentVerticalEnum.TOP);
            mPaddingHorizontal = PositiveLength.fromXML(xml.paddingHorizontal, 1);
            mPaddingVertical = PositiveLength.fromXML(xml.paddingVertical, 1);
            mOutlineWidth = PositiveLength.fromXML(xml.outlineWidth, 1);
            mOutlineColor = Color.fromXML(xml.outlineColor, "#ffffff,0");
            mGsel = XMLBoolean.parseBoolean(xml.gsel, false);
            mBackgroundColor = Color.fromXML(xml.backgroundColor, "#ffffff,0");
            mFontStyle = FontStyle.fromXML(xml.fontStyle, null);
            // A missing or empty textDecoration leaves the field null, while an unrecognised value
            // throws UnknownEnumException, which the catch rewraps.
            mTextDecoration = TextDecoration.fromXML(xml.textDecoration, null);
        } catch (Exception e) {
            throw new UnmarshallingException(e);
        }
    }

    /**
     * Plain holder of the raw attribute strings, where null marks an attribute that was not set;
     * joinAttributes depends on that to decide which side wins.
     */
    @Root(name = "__text")
    public static class XML {
        @Attribute
        String type;
        @Attribute
        String font;
        @Attribute
        String fontSize;
        @Attribute
        String fontWeight;
        @Attribute
        String fontColor;
        @Attribute
        String alignmentHorizontal;
        @Attribute
        String alignmentVertical;
        @Attribute
        String paddingHorizontal;
        @Attribute
        String paddingVertical;
        @Attribute
        String outlineWidth;
        @Attribute
        String outlineColor;
        @Attribute
        String gsel;
        @Attribute
        String backgroundColor;
        @Attribute
        String fontStyle;
        @Attribute
        String textDecoration;

        /**
         * Mixes each attribute's hash, multiplied by its own factor, into the seed by XOR; an
         * absent attribute contributes a fixed constant instead.
         */
        @Override
        public int hashCode() {
            int hash = 2023;
            hash = hashAdd(hash, type, 11);
            hash = hashAdd(hash, font, 13);
            hash = hashAdd(hash, fontSize, 17);
            hash = hashAdd(hash, fontWeight, 19);
            hash = hashAdd(hash, fontColor, 23);
            hash = hashAdd(hash, alignmentHorizontal, 27);
            hash = hashAdd(hash, alignmentVertical, 31);
            hash = hashAdd(hash, paddingHorizontal, 37);
            hash = hashAdd(hash, paddingVertical, 41);
            hash = hashAdd(hash, outlineWidth, 43);
            hash = hashAdd(hash, outlineColor, 47);
            hash = hashAdd(hash, gsel, 53);
            hash = hashAdd(hash, backgroundColor, 59);
            hash = hashAdd(hash, fontStyle, 61);
            hash = hashAdd(hash, textDecoration, 67);
            return hash;
        }

        protected int hashAdd(int hash, Object o, final int prime) {
            // Multiplication binds tighter than XOR, so this computes hash ^ (h * prime), with h
            // being the value's hash or the fixed constant for null.
            return hash ^ (o != null ? o.hashCode() : 61166) * prime;
        }
    }
}
