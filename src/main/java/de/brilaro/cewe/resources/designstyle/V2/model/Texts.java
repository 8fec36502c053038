/*
 * Holds the text styles of a design style with one Text per type attribute, kept in a TreeMap
 * sorted by type. unmarshal reads the <text> children through the reflection unmarshaller and
 * requires at least one of them. join merges with another set by type via Utils.joinCollections2,
 * and gatherRequiredFonts lists the distinct font names in use.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredElementException;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

@Root(name = "__texts")
public class Texts implements CustomUnmarshalling {
    /**
     * Keyed by Text.getType; the comparator from createMap lets a null type serve as a key.
     */
    Map<String, Text> mTexts = createMap();

    public Collection<Text> getTexts() {
        return mTexts.values();
    }

    public void setTexts(Collection<Text> texts) {
        Map<String, Text> map = createMap();
        if (texts != null) {
            for (Text t : texts) {
                // A later text with the same type replaces an earlier one, so among duplicates the
                // last one is kept.
                map.put(t.getType(), t);
            }
        }
        mTexts = map;
    }

    public Text getText(String type) {
        return mTexts.get(type);
    }

    /**
     * Joins this and the other Texts element by element via {@link Utils#joinCollections2}.
     * Returns this if the other Texts is null.
     */
    public Texts join(Texts right) throws UnmarshallingException {
        if (right == null) {
            return this;
        }
        Collection<Text> left = this.getTexts();
        ArrayList<Text> rightArray = new ArrayList<Text>(right.getTexts());

        // Left texts keep their sorted order, each merged with the first right text of the same
        // type; unmatched right texts follow, and setTexts then re-sorts everything by type.
        List<Text> list = Utils.joinCollections2(left, rightArray);
        Texts result = new Texts();
        result.setTexts(list);
        return result;
    }

    @Override
    public void unmarshal(Element element) throws UnmarshallingException {
        try {
            XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
            XML xml = unmarshaller.unmarshal(element, XML.class);
            // An empty list raises MissingRequiredElementException, which the catch below wraps
            // into UnmarshallingException like any other failure.
            if (xml.texts.isEmpty()) {
                throw new MissingRequiredElementException("no <text> elements");
            }
            this.setTexts(xml.texts);
        } catch (Exception e) {
            throw new UnmarshallingException(e);
        }
    }

    public String[] gatherRequiredFonts() {
        List<String> fonts = new ArrayList<String>(8);
        Collection<Text> texts = getTexts();
        for (Text t : texts) {
            String fontName = t.getFont();
            if (fontName != null) {
                // The contains check keeps only the first occurrence, so the array lists each font
                // once, in type order.
                if (!fonts.contains(fontName)) {
                    fonts.add(fontName);
                }
            }
        }
        return fonts.toArray(new String[fonts.size()]);
    }

    protected static Map<String, Text> createMap() {
        return new TreeMap<String, Text>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Null keys sort before all others: compare(null, "a") returns -1, and two nulls
                // compare as equal.
                if (o1 != null && o2 != null) {
                    return o1.compareTo(o2);
                } else if (o1 != null) {
                    return 1;
                } else if (o2 != null) {
                    return -1;
                }
                return 0;
            }
        });
    }

    @Root(name = "__texts")
    public static class XML {
        @ElementList(entry = "text")
        List<Text> texts;
    }
}
