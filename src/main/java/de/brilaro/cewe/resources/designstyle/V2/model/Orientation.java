/*
 * Describes one orientation entry of a design style: the orientation it applies to, the names of
 * the rulesets it uses, and, through Layouts, an optional nested layouts element. unmarshal must
 * run first to fill the orientation and ruleset names. computeEffectiveRuleset then resolves those
 * names against a DesignStyleV2 and joins them into one Ruleset, which getEffectiveRuleset
 * returns; the result stays null until that call succeeds. matchesOrientation lets callers select
 * entries, and ALL matches every requested orientation.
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

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Root(name = "Orientation")
public class Orientation extends Layouts implements CustomUnmarshalling {

    /**
     * The root element: &lt;__orientation&gt;
     */
    @Root(name = "__orientation")
    public static class XML {

        /**
         * The content: &lt;ruleset&gt;
         */
        @Root(name = "ruleset")
        public static class RuleSetXML {

            /**
             * Mandatory parameter: Name of the referenced ruleset.
             */
            @Attribute
            String name;
        }

        /**
         * The orientation value, see {@link OrientationEnum}.
         */
        @Attribute
        String value;

        /**
         * &lt;ruleset&gt;: One or more rulesets must be defined.
         */
        @ElementList(entry = "ruleset")
        List<RuleSetXML> rulesets;
    }

    String[] mRulesets;
    OrientationEnum mOrientation;
    Ruleset mEffectiveRuleset;

    public String[] getRulesets() {
        return mRulesets;
    }

    public void setRulesets(String[] rulesets) {
        mRulesets = rulesets;
    }

    public OrientationEnum getOrientation() {
        return mOrientation;
    }

    public boolean matchesOrientation(OrientationEnum orientation) {
        // ALL matches any argument, including null; otherwise only the same constant matches, so
        // SQUARE matches SQUARE but not PORTRAIT.
        return mOrientation == OrientationEnum.ALL || mOrientation == orientation;
    }

    public void setOrientation(OrientationEnum orientation) {
        mOrientation = orientation;
    }

    /**
     * Rulesets are joined left to right in their declared order, so names a, b, c give
     * a.join(b).join(c), and a single name gives that ruleset itself. An unknown name throws
     * before the field is written, which leaves any earlier result in place. An empty name array
     * leaves the result null.
     */
    public void computeEffectiveRuleset(DesignStyleV2 designStyle)
            throws UnknownRulesetException, CustomUnmarshalling.UnmarshallingException {
        Ruleset ruleset = null;

        // enumerate rulesets
        for (String name : mRulesets) {
            Ruleset ref = designStyle.getRuleset(name);
            if (ref == null) {
                throw new UnknownRulesetException(name);
            }
            if (ruleset == null) {
                ruleset = ref;
            } else {
                ruleset = ruleset.join(ref);
            }
        }

        mEffectiveRuleset = ruleset;
    }

    public Ruleset getEffectiveRuleset() {
        return mEffectiveRuleset;
    }

    @Override
    public void unmarshal(Element thiz) throws CustomUnmarshalling.UnmarshallingException {
        XMLUnmarshaller unmasher = new XMLUnmarshaller();

        // evaluate optional <layouts> element
        NodeList layoutsNode = thiz.getElementsByTagName("layouts");
        // getElementsByTagName searches all descendants, not just direct children, and only the
        // first match is read. isRequired is false here, so missing lists become empty arrays.
        // This call sits outside the try block, so its UnmarshallingException propagates
        // unchanged.
        if (layoutsNode.getLength() > 0) {
            super.unmarshal(unmasher, (Element) layoutsNode.item(0),
                    false);
        }

        try {
            XML xml = unmasher.unmarshal(thiz, XML.class);

            // evaluate ruleset element
            if (xml.rulesets == null || xml.rulesets.isEmpty()) {
                throw new MissingRequiredElementException("no <ruleset> found");
            } else {
                ArrayList<String> rulesets = new ArrayList(xml.rulesets.size());
                for (XML.RuleSetXML rule : xml.rulesets) {
                    if (rule.name == null || rule.name.isEmpty()) {
                        throw new MissingRequiredAttributeException(
                                "<ruleset> without 'name'");
                    }
                    rulesets.add(rule.name);
                }
                // Both fields are written only after every ruleset name has been checked, so a
                // rejected ruleset leaves them unchanged. An unknown orientation value throws
                // before mRulesets is set.
                mOrientation = OrientationEnum.fromXml(xml.value);
                mRulesets = rulesets.toArray(new String[rulesets.size()]);
            }
        } catch (Exception ex) {
            throw new CustomUnmarshalling.UnmarshallingException();
        }

    }
}
