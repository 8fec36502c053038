/*
 * Side of an anchor view on which a dialog is placed.
 */
package de.brilaro.android.core.ui.dialogs;

public enum LocToAnchor {
    BELOW_ANCHOR, ABOVE_ANCHOR, LEFT_OF_ANCHOR, RIGHT_OF_ANCHOR
}
