/*
 * Extends Image with a background position attribute and is serialized under the imagebackground
 * element.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "imagebackground")
public class ImageBackground extends Image implements Serializable {

    /**
     * Value of the enum
     */
    public static final String BACKGROUNDPOSITION_BUNDLE = "BUNDLE";

    @Attribute
    private String backgroundPosition;

    public String getBackgroundPosition() {
        return backgroundPosition;
    }

    public void setBackgroundPosition(String backgroundPosition) {
        this.backgroundPosition = backgroundPosition;
    }

    @Override
    public ImageBackground clone() {
        // Builds the subclass directly and repeats Image's field copies, so a field added to
        // Image.clone must also be added here; it additionally copies backgroundPosition.
        ImageBackground clone = new ImageBackground();
        clone.fading = fading;
        clone.filename = filename;
        clone.filenamemaster = filenamemaster;
        clone.left = left;
        clone.parentChildRelationshipNature = parentChildRelationshipNature;
        clone.safeContainerLocation = safeContainerLocation;
        clone.scale = scale;
        clone.top = top;
        clone.useABK = useABK;
        clone.backgroundPosition = backgroundPosition;
        return clone;
    }

}
