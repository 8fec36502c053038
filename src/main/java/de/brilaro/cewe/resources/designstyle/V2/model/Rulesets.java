/*
 * Keeps all rulesets of a design style in a TreeMap keyed by name, so every scan runs in ascending
 * name order. The find methods walk that order and return the first match, so an id present in two
 * rulesets resolves to the one whose name sorts first. The gather methods collect ids across all
 * rulesets without duplicates, in first-seen order. unmarshal demands at least one ruleset, and
 * processReferences forwards the style to each of them.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidReferenceException;
import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredElementException;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

@Root(name = "Rulesets")
public class Rulesets implements CustomUnmarshalling {
    /**
     * Natural string ordering means a null name makes TreeMap.put throw; unmarshalled rulesets
     * always carry a non-empty name.
     */
    Map<String, Ruleset> mRulesets = new TreeMap<>();

    public Rulesets() {
    }

    public Collection<Ruleset> getRulesets() {
        return mRulesets.values();
    }

    public Ruleset getRuleset(String name) {
        return mRulesets.get(name);
    }

    /**
     * Finds the first Border with the given id
     *
     * @param pId The border id
     * @return null if not found
     */
    public Borders.Border findBorder(String pId) {
        // Rulesets without border groups are skipped; within a ruleset, groups are searched in
        // array order.
        for (Ruleset ruleset : mRulesets.values()) {
            if (ruleset.getBorders() != null) {
                for (Borders borders : ruleset.getBorders()) {
                    Borders.Border foundBorder = borders.findBorder(pId);
                    if (foundBorder != null) {
                        return foundBorder;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds the first DesignElement passepartout with the given id
     *
     * @return null if not found
     */
    public DesignElement findPassepartout(String id) {
        for (Ruleset ruleset : mRulesets.values()) {
            if (ruleset.getPassepartouts() != null) {
                DesignElement foundPassepartout = ruleset.getPassepartouts().findPassepartout(id);
                if (foundPassepartout != null) {
                    return foundPassepartout;
                }
            }
        }
        return null;
    }

    /**
     * Finds the first clipart DesignElement with the given id
     *
     * @return null if not found
     */
    public DesignElement findClipart(String id) {
        for (Ruleset ruleset : mRulesets.values()) {
            if (ruleset.getCliparts() != null) {
                DesignElement foundClipart = ruleset.getCliparts().findClipart(id);
                if (foundClipart != null) {
                    return foundClipart;
                }
            }
        }
        return null;
    }


    /**
     * Builds a fresh map and swaps it in; when two rulesets share a name, the later one in the
     * collection replaces the earlier one, and input order is lost.
     */
    public void setRulesets(Collection<Ruleset> rulesets) {
        Map<String, Ruleset> m = new TreeMap<>();
        for (Ruleset r : rulesets) {
            m.put(r.getName(), r);
        }
        mRulesets = m;
    }

    public String[] gatherRequiredBackgrounds() {
        // The capacity is only an initial size; ArrayList.contains is a linear scan, so
        // deduplication grows quadratically with the number of ids.
        ArrayList<String> result = new ArrayList<>(64);

        for (Ruleset ruleset : getRulesets()) {
            Backgrounds b = ruleset.getBackgrounds();
            if (b == null) {
                continue;
            }
            // Ids are read by index from Backgrounds; duplicates inside one ruleset and across
            // rulesets are both dropped.
            for (int i = 0; i < b.getBackgroundCount(); i++) {
                String id = b.getBackgroundId(i);
                if (!result.contains(id)) {
                    result.add(id);
                }
            }
        }

        return result.toArray(new String[result.size()]);
    }


    public String[] gatherRequiredPassepartouts() {
        ArrayList<String> result = new ArrayList<>(64);

        for (Ruleset ruleset : getRulesets()) {
            Passepartouts b = ruleset.getPassepartouts();
            if (b == null) {
                continue;
            }
            // Passepartouts are deduplicated by their design element id, not by object identity.
            for (DesignElement element : b.getPassepartout()) {
                if (!result.contains(element.getDesignElementId())) {
                    result.add(element.getDesignElementId());
                }
            }
        }

        return result.toArray(new String[result.size()]);
    }

    public String[] gatherRequiredCliparts() {
        ArrayList<String> result = new ArrayList<>(64);

        for (Ruleset ruleset : getRulesets()) {
            // Ruleset.gatherRequiredCliparts yields an empty array when a ruleset has no cliparts,
            // so no null check is needed here; the contains check removes ids repeated across
            // rulesets.
            for (String id : ruleset.gatherRequiredCliparts()) {
                if (!result.contains(id)) {
                    result.add(id);
                }

            }
        }

        return result.toArray(new String[result.size()]);
    }

    public String[] gatherRequiredFonts() {
        ArrayList<String> result = new ArrayList<>(8);

        for (Ruleset ruleset : mRulesets.values()) {
            // Rulesets without texts contribute an empty array.
            for (String id : ruleset.gatherRequiredFonts()) {
                if (!result.contains(id)) {
                    result.add(id);
                }
            }
        }

        return result.toArray(new String[result.size()]);
    }

    @Override
    public void unmarshal(Element pElement) throws UnmarshallingException {

        try {
            final XML xml = new XMLUnmarshaller().unmarshal(pElement, XML.class);
            // An empty list is treated like a missing one; the resulting
            // MissingRequiredElementException is wrapped by the catch below.
            if (xml.rulesets == null || xml.rulesets.isEmpty()) {
                throw new MissingRequiredElementException("no <ruleset>");
            }
            setRulesets(xml.rulesets);
        } catch (Exception e) {
            throw new UnmarshallingException(e);
        }
    }

    /**
     * Runs in name order and stops at the first ruleset that reports an invalid reference.
     */
    void processReferences(DesignStyleV2 mStyle) throws InvalidReferenceException {

        // update all references
        for (Ruleset ruleset : mRulesets.values()) {
            ruleset.processReferences(mStyle);
        }

    }


    @Root(name = "__rulesets")
    public static class XML {
        @ElementList(entry = "ruleset")
        List<Ruleset> rulesets;
    }
}
