/*
 * Holds the passepartout design elements of a list, either parsed inline or resolved by name
 * against the design style. unmarshal first lets IterableList parse its own part of the element,
 * then reads the passepartout entries. When apply is BY_NAME, processReferences replaces that
 * array with the design style's elements named in mNameReferences.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidReferenceException;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

@Root(name = "passepartouts")
public class Passepartouts extends IterableList {

    /**
     * The root element: &lt;__passepartouts&gt;
     */
    @Root(name = "__passepartouts")
    public static class XML {
    }

    DesignElement[] mPassepartouts = new DesignElement[0];

    public DesignElement[] getPassepartout() {
        return mPassepartouts;
    }

    public int getPassepartoutsCount() {
        return mPassepartouts.length;
    }

    public DesignElement getPassepartout(int i) {
        // Out-of-range indexes throw IllegalArgumentException, so loops should be bounded with
        // getPassepartoutsCount.
        if (i < 0 || i >= mPassepartouts.length) {
            throw new IllegalArgumentException("index out of range");
        } else {
            return mPassepartouts[i];
        }
    }

    @Override
    public void unmarshal(Element thiz) throws CustomUnmarshalling.UnmarshallingException {
        // parse the iterable list
        super.unmarshal(thiz);

        try {
            List<DesignElement> passepartouts =
                    unmarshallList(new XMLUnmarshaller(), thiz, "passepartout", DesignElement.class);
            // A null list from unmarshallList becomes an empty array, which keeps the field
            // non-null for the getters.
            if (passepartouts != null) {
                mPassepartouts =
                        passepartouts.toArray(new DesignElement[passepartouts.size()]);
            } else {
                mPassepartouts = new DesignElement[0];
            }

        } catch (Exception e) {
            throw new CustomUnmarshalling.UnmarshallingException(e);
        }
    }

    /**
     * Linear search that returns the first element whose name equals the argument, or null if none
     * matches. name must not be null, because equals is called on it.
     */
    public DesignElement findPassepartout(String name) {
        if (mPassepartouts != null) {
            for (DesignElement passe : mPassepartouts) {
                if (name.equals(passe.getName())) {
                    return passe;
                }
            }
        }
        return null;
    }

    @Override
    public void processReferences(DesignStyleV2 designStyle)
            throws InvalidReferenceException {
        if (getApply() == ApplyEnum.BY_NAME) {
            ArrayList<DesignElement> passes = new ArrayList<>();

            // Names are resolved in order, and the first unknown name throws
            // InvalidReferenceException. The array is replaced only after all names resolve, so a
            // failure leaves the previous contents.
            for (String name : mNameReferences) {

                DesignElement passe = designStyle.findPassepartout(name);
                if (passe != null) {
                    passes.add(passe);
                } else {
                    throw new InvalidReferenceException("passepartout " + name);
                }
            }
            // store the referenced passepartouts
            mPassepartouts = passes.toArray(new DesignElement[passes.size()]);
        }
    }
}
