/*
 * Reads a ruleset's backgrounds. IterableList first reads the shared list attributes; then each
 * direct "background" child element adds its designElementId, in document order, for the count and
 * index getters.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredAttributeException;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The backgrounds of a ruleset: "background" children with the attribute "designElementId".
 */
@Root(name = "backgrounds")
public class Backgrounds extends IterableList {
    List<String> mBackgroundIds = new ArrayList<>();

    public int getBackgroundCount() {
        return mBackgroundIds.size();
    }

    public String getBackgroundId(int i) {
        return mBackgroundIds.get(i);
    }

    @Override
    public void unmarshal(Element thiz) throws CustomUnmarshalling.UnmarshallingException {
        // The superclass reads apply, iterate, reset, order and the ref names first, so those are
        // already set even if a background below fails.
        super.unmarshal(thiz);
        List<String> ids = new ArrayList<>();
        NodeList nodes = thiz.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && "background".equals(n.getNodeName())) {
                String id = ((Element) n).getAttribute("designElementId");
                // getAttribute gives an empty string, not null, for an absent attribute, so both
                // missing and empty ids are rejected here.
                if (id.isEmpty()) {
                    throw new CustomUnmarshalling.UnmarshallingException(new MissingRequiredAttributeException("designElementId"));
                }
                ids.add(id);
            }
        }
        // The list is swapped in only after every child passed, so a failed unmarshal leaves the
        // previous ids in place.
        mBackgroundIds = ids;
    }
}
