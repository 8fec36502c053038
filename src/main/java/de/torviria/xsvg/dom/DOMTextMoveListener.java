package de.torviria.xsvg.dom;

/**
 * Callback notified when a text rectangle is moved.
 */
public interface DOMTextMoveListener {

    /**
     * Notification if text rectangle is moved.
     * @param rectangle Rectangle being moved
     */
    DOMCeWeSVGText notifyTextMoved(DOMCeWeSVGText rectangle);

}
