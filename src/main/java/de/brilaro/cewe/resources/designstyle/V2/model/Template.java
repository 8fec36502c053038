/*
 * Models one named template with one or more orientation entries read from XML. unmarshal requires
 * both a non-empty name and at least one orientation element. computeEffectiveRulesets asks every
 * orientation to resolve its ruleset against the given style, and getOrientation returns the first
 * orientation that accepts a requested orientation value.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredAttributeException;
import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredElementException;
import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownRulesetException;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.List;

import org.w3c.dom.Element;

@Root(name = "Template")
public class Template implements CustomUnmarshalling {


    String mName;

    /**
     * Null until set or unmarshalled; computeEffectiveRulesets and getOrientation iterate it
     * directly.
     */
    Orientation[] mOrientations;


    public Template() {
    }

    /**
     * Finds an existing rulesets for each of our orientations.
     */
    public void computeEffectiveRulesets(DesignStyleV2 style) throws UnknownRulesetException, UnmarshallingException {
        // The first orientation that throws stops the rest, leaving later ones unresolved.
        for (Orientation o : mOrientations) {
            o.computeEffectiveRuleset(style);
        }
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    /**
     * Searches in document order and returns the first orientation whose matchesOrientation
     * accepts the value, or null when none does.
     */
    public Orientation getOrientation(OrientationEnum o) {
        for (Orientation ori : mOrientations) {
            if (ori.matchesOrientation(o)) {
                return ori;
            }
        }
        return null;
    }

    public Orientation[] getOrientations() {
        return mOrientations;
    }

    public void setOrientations(Orientation[] pOrientations) {
        mOrientations = pOrientations;
    }

    @Override
    public void unmarshal(Element pElement) throws UnmarshallingException {

        try {
            final XML xml = new XMLUnmarshaller().unmarshal(pElement, XML.class);
            // The name is checked before the orientations, so an element lacking both reports the
            // missing name; both errors are wrapped in UnmarshallingException.
            if (xml.name == null || xml.name.isEmpty()) {
                throw new MissingRequiredAttributeException("name");
            }
            if (xml.orientations == null || xml.orientations.isEmpty()) {
                throw new MissingRequiredElementException("no <orientation> found");
            }
            mName = xml.name.trim();
            mOrientations = xml.orientations.toArray(new Orientation[xml.orientations.size()]);
        } catch (Exception e) {
            throw new UnmarshallingException(e);
        }
    }


    @Root(name = "__template")
    public static class XML {
        @Attribute
        String name;
        @ElementList(entry = "orientation")
        List<Orientation> orientations;
    }

}
