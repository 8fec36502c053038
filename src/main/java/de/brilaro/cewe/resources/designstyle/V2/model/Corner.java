/*
 * Reads one corner decoration from its element. The required "position" attribute is parsed into a
 * CornerPositionEnum, and any problem is wrapped in an UnmarshallingException.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredAttributeException;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.Root;

import org.w3c.dom.Element;

/**
 * A corner decoration of a corner set, placed by its attribute "position".
 */
@Root(name = "corner")
public class Corner implements CustomUnmarshalling {
    CornerPositionEnum mPosition;

    public CornerPositionEnum getPosition() {
        return mPosition;
    }

    @Override
    public void unmarshal(Element xmlElement) throws UnmarshallingException {
        try {
            String position = xmlElement.getAttribute("position");
            // An absent attribute comes back as an empty string, so this catches both missing and
            // empty positions; whitespace-only values go on to fromXML, which trims them.
            if (position.isEmpty()) {
                throw new MissingRequiredAttributeException("position");
            }
            mPosition = CornerPositionEnum.fromXML(position);
        } catch (Exception e) {
            throw new UnmarshallingException(e);
        }
    }
}
