/*
 * Holds the model version number as a compile-time constant.
 */
package de.brilaro.cewe.wdyppm.v20141215;

public class VERSION {
    public final static int MODELVERSION = 1;

    private VERSION() {

    }

}
