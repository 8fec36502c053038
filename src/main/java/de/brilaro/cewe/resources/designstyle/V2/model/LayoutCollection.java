/*
 * Reads a <layoutCollection> element into a single trimmed design element id. unmarshal maps the
 * element onto the nested XML holder through XMLUnmarshaller and rejects a missing or empty
 * designElementId. Every failure, including that rejection, is wrapped in UnmarshallingException.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredAttributeException;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import org.w3c.dom.Element;

@Root(name = "LayoutCollection")
public class LayoutCollection implements CustomUnmarshalling {

    @Root(name = "__layout_collection")
    public static class XML {
        @Attribute
        String designElementId;
    }

    String mDesignElementId;

    public String getDesignElementId() {
        return mDesignElementId;
    }

    public void setDesignElementId(String designElementId) {
        mDesignElementId = designElementId;
    }

    @Override
    public void unmarshal(Element thiz) throws UnmarshallingException {
        try {
            XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
            XML xml = unmarshaller.unmarshal(thiz, XML.class);

            // The emptiness check runs on the raw value, so an id made only of spaces, such as "
            // ", passes here and is stored as an empty string after trim.
            if (xml.designElementId == null || xml.designElementId.isEmpty()) {
                throw new MissingRequiredAttributeException("designElementId");
            }

            mDesignElementId = xml.designElementId.trim();
        }catch(Exception ex){
            throw new UnmarshallingException(ex);
        }

    }
}
