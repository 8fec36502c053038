package de.brilaro.html;

import com.brilaro.wdg.ICanvas;

import de.brilaro.core.graphics.RectF;

/**
 * Abstracts every dom-node derived class from the HTML DOM Document, which has knowledge
 * about the layout and therefore needs to get layouted and painted.
 * Every element is within a tree with parents and children, so it can be called recursively
 * in order to find some specific elements or just measure stuff.
 */
public interface FormatableElement {
    /**
     * can be everything but nothing else (e.g. a word or an image, but nothing else)
     */
    public static final int INLINE_ELEMENT_TEXT = 0;
    /**
     * an inline element which only can be a single word
     */
    public static final int INLINE_ELEMENT_WORD = 1;
    /**
     * something which definitively has its own area and allows children
     */
    public static final int BLOCK_ELEMENT = 2;

    float getMarginRight();

    float getMarginBottom();

    void setMargins(float left, float top, float right, float bottom);

    void setWidth(float width);

    float getWidth();

    void setHeight(float height);

    float getHeight();

    float getMarginLeft();

    float getMarginTop();

    /**
     * @return one of the {@link #INLINE_ELEMENT_WORD}, {@link #INLINE_ELEMENT_TEXT} or {@link #BLOCK_ELEMENT}.
     */
    int getType();

    void draw(ICanvas canvas);

    /**
     * Must run before layout; the context supplies unit conversion and the canvas rectangle.
     */
    void measure(BlockElement.LayoutContext context);

    RenderStyle getRenderStyle();

    RectF getBounds();

    /**
     * Moves the element by an offset, unlike setOriginX and setOriginY, which set absolute values.
     */
    void move(float x, float y);

    void setOriginX(float x);

    void setOriginY(float y);
}
