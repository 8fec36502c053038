package de.torviria.xsvg;

import de.torviria.xsvg.font.TextStyle;

import java.util.Set;

/**
 * Text content of a layer. Move, resize and delete may be refused per element; check
 * getSupportedOperations first.
 */
public interface SVGText extends SVGRectangle, Cloneable {

    SVGText clone() throws CloneNotSupportedException;

    String getText();

    void setText(String text);

    /**
     * Set the given text as default text (if it isn't already)
     * and sets the text as text content.
     *
     * @param text final String
     */
    void setDefaultText(String text);

    boolean hasInitialText();

    boolean hasDefaultText();

    void setIsDefaultText(boolean isDefault);

    boolean isTextArea();

    CeWeSVGLayer getParent();

    void setStyle(TextStyle style);

    TextStyle getStyle();

    String getContentId();

    /**
     * Throws when the element does not support moving. Callers should use the returned instance.
     */
    SVGText move(float xMM, float yMM) throws UnsupportedContentOperationException;

    void setSize(float width, float height) throws UnsupportedContentOperationException;

    /**
     * Throws when deletion is not among the supported operations.
     */
    void delete() throws UnsupportedContentOperationException;

    Set<ContentOperation> getSupportedOperations();

    /**
     * Applies the style of the text element to the document of the text.
     */
    void synchronizeTextStyle();

    /**
     * Creates a tempory text only document for the text to render it as images. The new document uses styles
     * and default fonts thus it should be used only for rendering purpose and not be edited in an application.
     */
    CeWeSVGDocument getTextOnlyDocument();

}
