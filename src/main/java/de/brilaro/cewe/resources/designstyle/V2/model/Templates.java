/*
 * Keeps all templates in a TreeMap keyed by name, so iteration runs in ascending name order.
 * gatherRequiredLayoutCollections collects the unique layout collection ids of every orientation
 * fitting a requested orientation, in first-seen order. computeEffectiveRulesets forwards the
 * style to each template, and unmarshal requires at least one template element.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredElementException;
import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownRulesetException;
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

@Root(name = "Templates")
public class Templates implements CustomUnmarshalling {
    Map<String, Template> mTemplates = new TreeMap<>();

    public Templates() {
    }

    public String[] gatherRequiredLayoutCollections(OrientationEnum pOrientation) {
        ArrayList<String> result = new ArrayList<>();
        for (Template template : mTemplates.values()) {
            for (Orientation orientation : template.getOrientations()) {
                // An orientation counts when no specific one was requested (null or ALL) or when
                // it is marked ALL itself or equals the request; for a request X, entries marked
                // ALL or X are included and all others skipped.
                if (pOrientation == null || pOrientation == OrientationEnum.ALL ||
                        orientation.getOrientation() == OrientationEnum.ALL ||
                        orientation.getOrientation() == pOrientation) {
                    for (LayoutCollection lc : orientation.getLayoutCollections()) {
                        // Ids repeated across orientations or templates are added only once; the
                        // contains scan is linear per id.
                        if (!result.contains(lc.getDesignElementId())) {
                            result.add(lc.getDesignElementId());
                        }
                    }
                }
            }
        }
        return result.toArray(new String[result.size()]);

    }

    public void computeEffectiveRulesets(DesignStyleV2 style) throws UnknownRulesetException, UnmarshallingException {
        // Stops at the first template whose orientation fails to resolve a ruleset.
        for (Template t : mTemplates.values()) {
            t.computeEffectiveRulesets(style);
        }

    }

    public Template getTemplate(String name) {
        return mTemplates.get(name);
    }

    public Collection<Template> getTemplates() {
        return mTemplates.values();
    }

    /**
     * Builds a new map and swaps it in; a later template with an already used name replaces the
     * earlier one.
     */
    public void setTemplates(Collection<Template> templates) {
        Map<String, Template> m = new TreeMap<>();
        for (Template t : templates) {
            m.put(t.getName(), t);
        }
        mTemplates = m;
    }

    @Override
    public void unmarshal(Element pElement) throws UnmarshallingException {
        try {
            final XML xml = new XMLUnmarshaller().unmarshal(pElement, XML.class);

            // A missing or empty template list raises MissingRequiredElementException, which the
            // catch below wraps.
            if (xml.templates == null || xml.templates.isEmpty()) {
                throw new MissingRequiredElementException("no <template>");
            }
            setTemplates(xml.templates);
        } catch (Exception e) {
            throw new UnmarshallingException(e);
        }

    }


    @Root(name = "__templates")
    public static class XML {
        @ElementList(entry = "template")
        List<Template> templates;
    }
}
