/*
 * Declares the slide contract of a view. A view can open, close or toggle, report its position and
 * direction, and tell a listener about slides.
 */
package de.brilaro.android.core.ui.animation;

/**
 * A view that slides open and closed (see {@link ASlide}).
 */
public interface ASlidable {
    boolean open();

    boolean close();

    void openClose();

    boolean slidingHadEnded();

    int getSlidePosition();

    boolean isOpenOrOpening();

    boolean isCloseOrClosing();

    boolean isClosing();

    boolean isOpening();

    void setSlideListener(ASlide.SlideListener listener);

    /**
     * @param enable hide the view when closed and show it when opening
     */
    void setIsChangeVisibility(boolean enable);
}
