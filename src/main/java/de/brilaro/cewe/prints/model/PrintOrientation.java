/*
 * Lists the print orientations, each with a fixed integer code. With AUTO, isLandscape picks
 * landscape when the image is at least as wide as tall.
 */
package de.brilaro.cewe.prints.model;

public enum PrintOrientation {
    AUTO(0), LANDSCAPE(1), PORTRAIT(2);

    private final int mValue;

    PrintOrientation(int value) {
        mValue = value;
    }


    public int getValue() {
        return mValue;
    }


    @Override
    public String toString() {
        return name() + " (" + mValue + ")";
    }
}
