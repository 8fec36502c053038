/*
 * Draws a pen drawing read from the data source pool, scaled by the resolution factor and moved by
 * the drawing's own 3x3 matrix. With an ancestor, the canvas briefly takes a matrix that maps the
 * ancestor's frame into the drawing. It then clips to the ancestor's box, widened by borders
 * turned to the ancestor's rotation, and gets its earlier matrix back so only the clip stays. A
 * save and restore pair undoes all of it.
 */
package de.brilaro.cewe.render.renderelements;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IRegion;
import com.brilaro.wdg.skia.Canvas;

import de.brilaro.cewe.render.model.RDrawing;
import de.brilaro.cewe.render.model.RObject;
import de.brilaro.core.io.IOException;
import de.brilaro.wacom.model.Drawing;

import std.Result;
import std.datasource.DS;
import std.datasource.DataSourcePool;

public class RE_DrawingProduction {

    /**
     * Border widths in left, top, right, bottom order, each 2 units; getClippingBorders returns
     * fresh arrays, so callers never alter this table.
     */
    private static float[] ClippingBorders = new float[]{2f, 2f, 2f,2f};


    //It is important to change clipp bounds for any of 4 possible rotation cases (that could occur for every rotation of 90°).
    //The borders are given in the order left, top, right, bottom relative to the border of the image coordinates x,y:
    //        TopLeft ->+-x
    //                  |
    //                  y
    //a positive number sets the border bigger
    private static float[] getClippingBorders(float rotation) {
        //positive rotation is clockwise, negative is counter clockwise
        float rot = -rotation;
        //wrap to (-360..360)
        rot = rot - (((int) (rot / 360)) * 360f);
        //wrap to [0..360)
        rot = rot < 0 ? rot + 360 : rot;

        // The wrapped angle picks the nearest quarter turn, and each case shifts the border order
        // by one slot. Example: rotation 90 gives rot -90, which wraps to 270 and takes the last
        // case, while rotation -450 gives 450, wraps to 90 and takes the second case.
        if (rot < 45 || rot >= 315) {
            //0°
            float[] curr = new float[]{
                    ClippingBorders[0],
                    ClippingBorders[1],
                    ClippingBorders[2],
                    ClippingBorders[3]
            };
            return curr;
        } else if (rot < 135) {
            //90°
            float[] curr = new float[]{
                    ClippingBorders[3],
                    ClippingBorders[0],
                    ClippingBorders[1],
                    ClippingBorders[2]
            };
            return curr;
        } else if (rot < 225) {
            //180°
            float[] curr = new float[]{
                    ClippingBorders[2],
                    ClippingBorders[3],
                    ClippingBorders[0],
                    ClippingBorders[1]
            };
            return curr;
        } else {
            //270°
            float[] curr = new float[]{
                    ClippingBorders[1],
                    ClippingBorders[2],
                    ClippingBorders[3],
                    ClippingBorders[0]
            };
            return curr;
        }
    }

    public void render(ICanvas canvas, RDrawing drawing, float scale, RObject ancestor, DataSourcePool pool) throws Exception {



        // The file is fully parsed before the canvas changes; a parse failure is rethrown as an
        // IOException, and assertOk throws on a failed read.
        Drawing dr = new Drawing();

        DS.read(pool, drawing.getFile(), in -> {
            try {
                dr.readFromStream(in);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
            return Result.none();
        }).assertOk();

        float[] values = new float[9];
        drawing.getDrawingMatrix(values);
        IMatrix m = canvas.getGraphics().createMatrix();
        m.setValues(values);

        canvas.save();
        try {
            canvas.scale(scale, scale);

            canvas.concat(m);
            //clip to ancestor
            if (ancestor != null) {
                // The current matrix is kept so the ancestor transform can be dropped after
                // clipping while the clip itself remains.
                IMatrix a2w = canvas.getMatrix();

                IMatrix lamatrix = getLeadAreaMatrix(canvas.getGraphics(), drawing, m, ancestor);

                canvas.concat(lamatrix);

                //clip to the bounds of the ancestor, widened by the clipping borders
                float[] borders = getClippingBorders(ancestor.getRotation());
                ((Canvas) canvas).clipRect(-borders[0], -borders[1],
                        round(ancestor.getWidth()) + borders[2], borders[3] + round(ancestor.getHeight()),
                        IRegion.Op.INTERSECT, true);

                canvas.setMatrix(a2w);
            }
            dr.draw(canvas);
        } finally {
            canvas.restore();
        }
    }


    /**
     * Truncates toward zero rather than rounding, so 3.7 gives 3 and -3.7 gives -3; the outer
     * matrices use these whole values.
     */
    static float round(float x){
        return (float) (int) x;
    }

    /**
     * The pre-calls mean a point is first shifted by half the size, then rotated, then moved to
     * the box centre. Example: left 10, top 20, size 100 by 50, rotation 0 gives a net shift of
     * 10, 20. A null object gives identity.
     */
    public IMatrix getOuterMatrix(IGraphics ctx, RObject tips) {


        IMatrix om;
        if (tips == null) {
            om = ctx.createMatrix();
        } else {
            om = ctx.createMatrix();
            om.preTranslate(round(tips.getLeft()) + round(tips.getWidth()) / 2f, round(tips.getTop()) + round(tips.getHeight()) / 2f);
            om.preRotate(tips.getRotation());
            om.preTranslate(-round(tips.getWidth()) / 2f, -round(tips.getHeight()) / 2f);
        }
        return om;
    }


    //return the transformation matrix to transform a leading area to this image
    IMatrix getLeadAreaMatrix(IGraphics ctx, RDrawing image, IMatrix mi, RObject leadingArea) {

        IMatrix mda = getOuterMatrix(ctx, image);
        IMatrix ma = getOuterMatrix(ctx, leadingArea);

        double[] mgoi = {1, 0, 0, 0, 1, 0, 0, 0, 1};//identity
        // Both inversions overwrite their arguments, so the drawing matrix passed in by render is
        // changed here; render does not use it after this call.
        mi.invert(mi);
        mda.invert(mda);


        // Each step right-multiplies mgoi, which ends as the inverse drawing matrix times the
        // inverse image outer matrix times the ancestor outer matrix.
        matrixMultD(mgoi, mi);

        matrixMultD(mgoi, mda);

        matrixMultD(mgoi, ma);

        //doubles to float
        IMatrix nMatrix = ctx.createMatrix();
        float[] nMatrixData = new float[9];
        matrixDF(mgoi, nMatrixData);
        nMatrix.setValues(nMatrixData);
        return nMatrix;
    }


    /**
     * Replaces a with the row-major product a times b; c holds the results because every entry of
     * a is still needed for the others.
     */
    protected void matrixMultD(double[] a, IMatrix b) {
        double[] c = new double[9];
        float[] mby = new float[9];
        b.getValues(mby);
        c[0] = a[0] * mby[0] + a[1] * mby[3] + a[2] * mby[6];
        c[1] = a[0] * mby[1] + a[1] * mby[4] + a[2] * mby[7];
        c[2] = a[0] * mby[2] + a[1] * mby[5] + a[2] * mby[8];
        c[3] = a[3] * mby[0] + a[4] * mby[3] + a[5] * mby[6];
        c[4] = a[3] * mby[1] + a[4] * mby[4] + a[5] * mby[7];
        c[5] = a[3] * mby[2] + a[4] * mby[5] + a[5] * mby[8];
        c[6] = a[6] * mby[0] + a[7] * mby[3] + a[8] * mby[6];
        c[7] = a[6] * mby[1] + a[7] * mby[4] + a[8] * mby[7];
        c[8] = a[6] * mby[2] + a[7] * mby[5] + a[8] * mby[8];
        int i;
        for (i = 0; i < 9; i++) {
            a[i] = c[i];
        }
    }

    /**
     * Narrows each of the nine entries to float once, after all products were kept in double.
     */
    protected void matrixDF(double[] a, float[] b) {
        for (int i = 0; i < 9; i++) {
            b[i] = (float) a[i];
        }
    }
}
