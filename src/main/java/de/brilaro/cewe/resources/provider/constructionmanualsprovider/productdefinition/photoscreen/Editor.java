/*
 * Holds the frame element of the photo screen editor, whose single frameSize attribute is kept as
 * a string.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.photoscreen;

import com.brilaro.wdg.Scalar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * Editor parameters of the photo screen: its frame.
 */
@Root(name = "editor")
public class Editor {
    @Element
    private Frame frame;

    public Frame getFrame() {
        return frame;
    }

    /**
     * The frame drawn around the screen.
     */
    @Root(name = "frame")
    public static class Frame {
        @Attribute
        private String frameSize;

        /**
         * Parses frameSize anew through Scalar.UnitLength.parseLength on every call. The result is
         * a length with its unit rather than a raw number.
         */
        public Scalar<Scalar.UnitLength> getFrameSize() {
            return Scalar.UnitLength.parseLength(frameSize);
        }
    }
}
