/*
 * Stand-in for the Wacom ink SDK (WILL for Android), com.wacom.ink.boundary.Boundary: the outline of a
 * stroke as closed contours, each a list of cubic Bezier segments (4 points each; point 0 is the end of the
 * segment before). Written from the calls of de.brilaro.wacom.ui.DrawingArea*.
 */
package com.wacom.ink.boundary;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Boundary implements Iterable<List<PointF[]>> {
    private final List<List<PointF[]>> mContours = new ArrayList<>();

    void addContour(List<PointF[]> contour) {
        mContours.add(contour);
    }

    public int getContourCount() {
        return mContours.size();
    }

    @Override
    public Iterator<List<PointF[]>> iterator() {
        return mContours.iterator();
    }
}
