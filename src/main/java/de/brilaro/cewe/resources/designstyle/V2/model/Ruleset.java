/*
 * Holds one named set of design rules read from a ruleset XML element: backgrounds, border groups,
 * cliparts, passepartouts, optional texts and corner sets. unmarshal first lets XMLUnmarshaller
 * fill the nested XML holder, then copies its fields over, turning lists into arrays and rejecting
 * a missing or empty name. join builds a new Ruleset in which each part of the argument wins over
 * this one's when present, while texts are merged through Texts.join. processReferences hands the
 * owning DesignStyleV2 down to the parts that hold references, and the gather methods delegate to
 * texts and cliparts.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidReferenceException;
import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredAttributeException;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

@Root(name = "ruleset")
public class Ruleset implements CustomUnmarshalling {


    String mName;

    // one single instance
    Backgrounds mBackgrounds;

    /**
     * Starts as an empty array, but unmarshal sets it to null when no borders element exists, so
     * readers such as processReferences and Rulesets.findBorder check for null.
     */
    Borders[] mBorders = new Borders[0];

    Cliparts mCliparts;

    Passepartouts mPassepartouts;

    @Nullable
    Texts mTexts;

    /**
     * Null after the default constructor until a setter or unmarshal runs; getCornerSetsCount and
     * getCornerSet read it directly, so it must be set first.
     */
    CornerSets[] mCornerSets;

    public Ruleset() {
    }

    /**
     * Gathers all required fonts and returns unique entries of them. If mTexts is null,
     * then an empty string array is returned.
     */
    public String[] gatherRequiredFonts() {
        if (mTexts != null) {
            return mTexts.gatherRequiredFonts();
        } else {
            return new String[0];
        }
    }

    /**
     * Gathers all required (and concrete referenced) cliparts and returns unique identifiers.
     */
    public String[] gatherRequiredCliparts() {
        if (mCliparts == null) {
            return new String[0];
        } else {
            return mCliparts.gatherRequiredCliparts();
        }

    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public Backgrounds getBackgrounds() {
        return mBackgrounds;
    }

    public void setBackgrounds(Backgrounds pBackgrounds) {
        mBackgrounds = pBackgrounds;
    }

    public Borders[] getBorders() {
        return mBorders;
    }

    public void setBorders(Borders[] pBorders) {
        mBorders = pBorders;
    }

    public void setBorders(Collection<Borders> b) {
        mBorders = b.toArray(new Borders[b.size()]);
    }

    public Cliparts getCliparts() {
        return mCliparts;
    }

    public void setCliparts(Cliparts pCliparts) {
        mCliparts = pCliparts;
    }

    public Passepartouts getPassepartouts() {
        return mPassepartouts;
    }

    public void setPassepartouts(Passepartouts pPassepartouts) {
        mPassepartouts = pPassepartouts;
    }

    public Texts getTexts() {
        return mTexts;
    }

    public void setTexts(Texts pTexts) {
        mTexts = pTexts;
    }

    public int getCornerSetsCount() {
        return mCornerSets.length;
    }

    public CornerSets getCornerSet(int pos) {
        return mCornerSets[pos];
    }

    public CornerSets[] getCornerSets() {
        return mCornerSets;
    }

    public void setCornerSets(CornerSets[] pCornerSets) {
        mCornerSets = pCornerSets;
    }

    public void setCornerSets(Collection<CornerSets> sets) {
        setCornerSets(sets.toArray(new CornerSets[sets.size()]));
    }

    /**
     * join passes src as first, so the argument's part wins; for example, when src has no
     * backgrounds but this one has B, the result gets B.
     */
    static <T> T firstOrSecond(T first, T second) {
        return (first == null) ? second : first;
    }

    /**
     * Returns a shallow copy, so the joined ruleset does not share the array object with either
     * input, though the elements are shared; it returns null only when both are null.
     */
    static <T> T[] firstOrSecond(T[] first, T[] second) {
        if (first == null) {
            return second != null ? Arrays.copyOf(second, second.length) : null;
        } else {
            return first != null ? Arrays.copyOf(first, first.length) : null;
        }
    }

    /**
     * Only nulls fall through to this ruleset's parts: a src ruleset unmarshalled without corner
     * sets holds an empty, non-null array, which still replaces this one's sets, while missing
     * borders are null and so keep this one's borders.
     */
    public Ruleset join(Ruleset src) throws UnmarshallingException {
        final Ruleset join = new Ruleset();
        // For names "base" and "winter" the joined name is "base+winter".
        join.setName(getName() + "+" + src.getName());

        join.setBackgrounds(firstOrSecond(src.getBackgrounds(), getBackgrounds()));

        join.setBorders(firstOrSecond(src.getBorders(), getBorders()));

        join.setBorders(firstOrSecond(src.getBorders(), getBorders()));
        join.setCliparts(firstOrSecond(src.getCliparts(), getCliparts()));
        join.setPassepartouts(firstOrSecond(src.getPassepartouts(), getPassepartouts()));

        // Texts are merged rather than chosen; without own texts, src's Texts object is taken over
        // as is, not copied.
        if (getTexts() != null) {
            join.setTexts(getTexts().join(src.getTexts()));
        } else {
            join.setTexts(src.getTexts());
        }


        join.setCornerSets(firstOrSecond(src.getCornerSets(), getCornerSets()));
        return join;

    }

    @Override
    public void unmarshal(Element pElement) throws UnmarshallingException {
        try {
            XML xml = new XMLUnmarshaller().unmarshal(pElement, XML.class);
            // The emptiness check runs before trimming, so a name made only of spaces passes and
            // is stored as an empty string.
            if (xml.name == null || xml.name.isEmpty()) {
                throw new MissingRequiredAttributeException("name");
            }
            mName = xml.name.trim();
            mBackgrounds = xml.backgrounds;
            if (xml.borders != null && xml.borders.size() > 0) {
                mBorders = xml.borders.toArray(new Borders[xml.borders.size()]);
            } else {
                mBorders = null;
            }
            mCliparts = xml.cliparts;
            mPassepartouts = xml.passepartouts;
            mTexts = xml.texts;
            // An absent list becomes an empty array, so getCornerSetsCount can be called after
            // unmarshal.
            if (xml.cornersets != null) {
                mCornerSets = xml.cornersets.toArray(new CornerSets[xml.cornersets.size()]);
            } else {
                mCornerSets = new CornerSets[0];
            }
        } catch (Exception e) {
            throw new UnmarshallingException(e);
        }
    }


    /**
     * Texts and corner sets are not visited; the first InvalidReferenceException stops the
     * remaining parts, and each Borders entry in the array must be non-null.
     */
    public void processReferences(DesignStyleV2 mStyle) throws InvalidReferenceException {


        // update all references
        if (mBackgrounds != null) {
            mBackgrounds.processReferences(mStyle);
        }

        if (mCliparts != null) {
            mCliparts.processReferences(mStyle);
        }

        if (mBorders != null) {
            for (Borders borders : mBorders) {
                borders.processReferences(mStyle);
            }
        }


        if (mPassepartouts != null) {
            mPassepartouts.processReferences(mStyle);
        }


    }

    /**
     * Intermediate holder filled by reflection, with the annotations mapping the name attribute
     * and child elements onto its fields.
     */
    @Root(name = "__ruleset")
    public static class XML {
        @Attribute
        String name;
        @de.brilaro.xml.serializer.reflection.Element
        Backgrounds backgrounds;
        @ElementList(entry = "borders")
        List<Borders> borders;
        @de.brilaro.xml.serializer.reflection.Element
        Cliparts cliparts;
        @de.brilaro.xml.serializer.reflection.Element
        Passepartouts passepartouts;
        @de.brilaro.xml.serializer.reflection.Element
        Texts texts;
        @ElementList(entry = "cornersets")
        List<CornerSets> cornersets;
    }
}
