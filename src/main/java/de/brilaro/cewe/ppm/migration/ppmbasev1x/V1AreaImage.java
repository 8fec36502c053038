/*
 * Wraps one area element and parses its numbers on each call, never caching; missing or empty
 * width and height read as 0, other non-numeric text throws NumberFormatException.
 */
package de.brilaro.cewe.ppm.migration.ppmbasev1x;

import de.brilaro.core.xml.dom.XMLElement;

/**
 * Read access to an image area element of a version 1.x project document (DOM level): its size
 * and the inner image matrix of its data element (attribute innerImageMatrix, 9 values separated
 * by ';', row-major 3x3).
 */
public class V1AreaImage {
    private final XMLElement mArea;

    /**
     * @param area the "area" element
     */
    public V1AreaImage(XMLElement area) {
        mArea = area;
    }

    public float getWidth() {
        return parseFloat(mArea.getAttribute("width"));
    }

    public float getHeight() {
        return parseFloat(mArea.getAttribute("height"));
    }

    /**
     * @return the inner image matrix; the identity when the area has none
     */
    public float[] getImageMatrix() {
        float[] m = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        XMLElement data = mArea.getChildElement("data");
        String s = data != null ? data.getAttribute("innerImageMatrix") : null;
        if (s == null || s.isEmpty()) {
            return m;
        }
        // Only the first nine tokens are read, extra ones are ignored and fewer throw;
        // 1;0;10;0;1;20;0;0;1 gives m[2] = 10 and m[5] = 20. Each token is trimmed, so spaces
        // after a ';' are allowed.
        String[] tokens = s.split(";");
        if (tokens.length < 9) {
            throw new IllegalArgumentException("invalid innerImageMatrix: " + s);
        }
        for (int i = 0; i < 9; i++) {
            m[i] = Float.parseFloat(tokens[i].trim());
        }
        return m;
    }

    private static float parseFloat(String s) {
        return s == null || s.isEmpty() ? 0f : Float.parseFloat(s);
    }
}
