/*
 * Stand-in for the Wacom ink SDK (WILL for Android), com.wacom.ink.boundary.BoundaryBuilder: computes the
 * outline of a stroke path of (x, y, width) points: the left edge forward and the right edge back, joined by
 * half circles at both ends, as one closed contour of cubic segments. A single point gives a circle.
 * Written from the calls of de.brilaro.wacom.ui.DrawingArea*.
 */
package com.wacom.ink.boundary;

import android.graphics.PointF;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class BoundaryBuilder {
    /** Bezier handle length of a quarter circle (unit radius). */
    private static final float KAPPA = 0.5522848f;

    private final List<float[]> mPaths = new ArrayList<>();

    /**
     * @param size the number of floats of the path
     */
    public void addPath(FloatBuffer path, int size, int stride) {
        int n = size / stride;
        float[] pts = new float[n * 3];
        for (int i = 0; i < n; i++) {
            pts[i * 3] = path.get(i * stride);
            pts[i * 3 + 1] = path.get(i * stride + 1);
            pts[i * 3 + 2] = stride > 2 ? path.get(i * stride + 2) : 1f;
        }
        mPaths.add(pts);
    }

    /**
     * @return the outline, or null if no points were added
     */
    public Boundary getBoundary() {
        Boundary b = new Boundary();
        for (float[] pts : mPaths) {
            List<PointF[]> contour = outline(pts);
            if (contour != null) {
                b.addContour(contour);
            }
        }
        return b.getContourCount() == 0 ? null : b;
    }

    private static List<PointF[]> outline(float[] pts) {
        int n = pts.length / 3;
        if (n == 0) {
            return null;
        }
        // drop repeated points
        List<float[]> p = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            float x = pts[i * 3], y = pts[i * 3 + 1], w = Math.max(0.5f, pts[i * 3 + 2]);
            if (p.isEmpty() || Math.hypot(x - p.get(p.size() - 1)[0], y - p.get(p.size() - 1)[1]) > 1e-3) {
                p.add(new float[]{x, y, w});
            }
        }
        List<PointF[]> contour = new ArrayList<>();
        if (p.size() == 1) {
            float[] c = p.get(0);
            circle(contour, c[0], c[1], c[2] / 2f);
            return contour;
        }
        int m = p.size();
        PointF[] left = new PointF[m];
        PointF[] right = new PointF[m];
        for (int i = 0; i < m; i++) {
            float[] a = p.get(Math.max(0, i - 1));
            float[] b = p.get(Math.min(m - 1, i + 1));
            float dx = b[0] - a[0], dy = b[1] - a[1];
            float len = (float) Math.hypot(dx, dy);
            float nx = len == 0 ? 0 : -dy / len, ny = len == 0 ? 0 : dx / len;
            float r = p.get(i)[2] / 2f;
            left[i] = new PointF(p.get(i)[0] + nx * r, p.get(i)[1] + ny * r);
            right[i] = new PointF(p.get(i)[0] - nx * r, p.get(i)[1] - ny * r);
        }
        for (int i = 0; i + 1 < m; i++) {
            contour.add(line(left[i], left[i + 1]));
        }
        contour.add(cap(left[m - 1], right[m - 1], p.get(m - 1)));
        for (int i = m - 1; i > 0; i--) {
            contour.add(line(right[i], right[i - 1]));
        }
        contour.add(cap(right[0], left[0], p.get(0)));
        return contour;
    }

    private static PointF[] line(PointF a, PointF b) {
        return new PointF[]{
                new PointF(a.x, a.y),
                new PointF(a.x + (b.x - a.x) / 3f, a.y + (b.y - a.y) / 3f),
                new PointF(a.x + 2 * (b.x - a.x) / 3f, a.y + 2 * (b.y - a.y) / 3f),
                new PointF(b.x, b.y)};
    }

    /** A half circle around the center from a to b (a cubic with handles out of the stroke). */
    private static PointF[] cap(PointF a, PointF b, float[] center) {
        float r = center[2] / 2f;
        float ox = (a.x + b.x) / 2f - center[0];
        float oy = (a.y + b.y) / 2f - center[1];
        // direction out of the stroke: perpendicular to a-b
        float dx = b.x - a.x, dy = b.y - a.y;
        float len = (float) Math.hypot(dx, dy);
        float ux = len == 0 ? 0 : dy / len, uy = len == 0 ? 0 : -dx / len;
        if (ux * ox + uy * oy < 0) {
            ux = -ux;
            uy = -uy;
        }
        float h = r * 4f / 3f;
        return new PointF[]{
                new PointF(a.x, a.y),
                new PointF(a.x + ux * h, a.y + uy * h),
                new PointF(b.x + ux * h, b.y + uy * h),
                new PointF(b.x, b.y)};
    }

    private static void circle(List<PointF[]> contour, float cx, float cy, float r) {
        float k = KAPPA * r;
        PointF e = new PointF(cx + r, cy), s = new PointF(cx, cy + r), w = new PointF(cx - r, cy), n = new PointF(cx, cy - r);
        contour.add(new PointF[]{e, new PointF(cx + r, cy + k), new PointF(cx + k, cy + r), s});
        contour.add(new PointF[]{s, new PointF(cx - k, cy + r), new PointF(cx - r, cy + k), w});
        contour.add(new PointF[]{w, new PointF(cx - r, cy - k), new PointF(cx - k, cy - r), n});
        contour.add(new PointF[]{n, new PointF(cx + k, cy - r), new PointF(cx + r, cy - k), e});
    }
}
