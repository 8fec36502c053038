/*
 * Single-callback listener that receives each orientation change as an int.
 */
package de.brilaro.android.core.sensor;

/**
 * Gets the orientation of the device in degrees (0..359), or -1 (android.view.OrientationEventListener.ORIENTATION_UNKNOWN) when lying flat.
 */
public interface OrientationEventListener {
    void onOrientationChanged(int orientation);
}
