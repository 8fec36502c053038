/*
 * Holds the cliparts of a ruleset as design elements. With apply byList they are parsed from the
 * direct "clipart" children during unmarshal. With apply byName, processReferences later replaces
 * them with the elements the style finds for each ref name, so it must run after the whole style
 * is loaded. findClipart and gatherRequiredCliparts work on whichever array is current.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidReferenceException;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The cliparts of a ruleset ("clipart" children), or references to cliparts defined elsewhere in
 * the style.
 */
@Root(name = "cliparts")
public class Cliparts extends IterableList {
    DesignElement[] mCliparts = new DesignElement[0];

    public int getClipartCount() {
        return mCliparts.length;
    }

    public DesignElement[] getCliparts() {
        return mCliparts;
    }

    public DesignElement getClipart(int i) {
        // Checked explicitly so callers get IllegalArgumentException rather than
        // ArrayIndexOutOfBoundsException.
        if (i < 0 || i >= mCliparts.length) {
            throw new IllegalArgumentException("index out of range");
        }
        return mCliparts[i];
    }

    /**
     * The clipart with the design element id or name, or null.
     */
    public DesignElement findClipart(String id) {
        for (DesignElement c : mCliparts) {
            // A clipart matches on its id or its name, and the first match in array order wins; id
            // must not be null, since equals is called on it.
            if (id.equals(c.getDesignElementId()) || id.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    /**
     * The design element ids of the cliparts, each once.
     */
    public String[] gatherRequiredCliparts() {
        List<String> ids = new ArrayList<>();
        for (DesignElement c : mCliparts) {
            // Skips cliparts without an id, and the list lookup keeps first-seen order: ids a, b,
            // a give [a, b].
            if (c.getDesignElementId() != null && !ids.contains(c.getDesignElementId())) {
                ids.add(c.getDesignElementId());
            }
        }
        return ids.toArray(new String[0]);
    }

    @Override
    public void unmarshal(Element thiz) throws CustomUnmarshalling.UnmarshallingException {
        super.unmarshal(thiz);
        try {
            List<DesignElement> cliparts = unmarshallList(new XMLUnmarshaller(), thiz, "clipart", DesignElement.class);
            mCliparts = cliparts.toArray(new DesignElement[0]);
        } catch (Exception e) {
            throw new CustomUnmarshalling.UnmarshallingException(e);
        }
    }

    @Override
    public void processReferences(DesignStyleV2 designStyle) throws InvalidReferenceException {
        if (getApply() == ApplyEnum.BY_NAME) {
            List<DesignElement> found = new ArrayList<>();
            for (String name : mNameReferences) {
                DesignElement c = designStyle.findClipart(name);
                if (c == null) {
                    throw new InvalidReferenceException("clipart " + name);
                }
                found.add(c);
            }
            mCliparts = found.toArray(new DesignElement[0]);
        }
    }
}
