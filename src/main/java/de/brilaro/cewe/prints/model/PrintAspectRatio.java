/*
 * Lists the crop modes, each paired with a fixed integer code that getValue returns and toString
 * shows.
 */
package de.brilaro.cewe.prints.model;

public enum PrintAspectRatio {
    CLASSIC(0), ORIGINAL(1);

    private final int mValue;

    PrintAspectRatio(int value) {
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
