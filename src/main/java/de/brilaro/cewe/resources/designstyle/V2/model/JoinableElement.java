package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;

/**
 * An element of a design style that can be merged with a matching element of another style
 * (e.g. a base style and its variant).
 */
public interface JoinableElement<T extends JoinableElement<T>> {
    /**
     * The merge of this element with the other, the other one's values winning; null if the two
     * do not match.
     */
    T join(T other) throws CustomUnmarshalling.UnmarshallingException;
}
