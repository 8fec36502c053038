/*
 * Bitmap helpers: one draws a source bitmap through a matrix into a new bitmap of a given size,
 * one returns a bitmap's pixel size as a vector, and one copies image metadata from a data-source
 * entry into a file. transferMetaData looks the entry up with DS.get and writes any typed EXIF
 * tags already held in its DTO. Otherwise it streams the source and copies only the Orientation
 * and ColorSpace tags. A failed lookup throws IOException, while a failed stream read or tag copy
 * is logged and returns false.
 */
package de.brilaro.cewe.prints.util;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.ds.DTTypedExif;

import de.brilaro.core.annotation.Pixel;
import de.brilaro.core.math.Vec2f;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class UtilWdgBitmap {

    public static IBitmap createTransformedBitmap(Vec2f dim, IMatrix matrix, IBitmap src) {
        IGraphics g = src.getGraphics();
        // The int casts truncate, so a dimension of 100.9 x 50.2 gives a 100 x 50 bitmap in the
        // source's pixel format.
        IBitmap bmp = g.createBitmap((int) dim.x, (int) dim.y, src.getPixelFormat());
        if (bmp == null) {
            throw new OutOfMemoryError("Could not create a bitmap with " + dim.toString());
        }
        // Areas the transformed source does not cover keep color value 0.
        bmp.eraseColor(0);
        ICanvas canvas = g.createCanvas(bmp);
        IPaint paint = g.createPaint();
        paint.setFilterBitmap(true);
        // Filtering is always on; anti-aliasing is added only when the matrix does not keep
        // rectangles as rectangles, for example under rotation or skew.
        if (!matrix.rectStaysRect()) {
            paint.setAntiAlias(true);
        }
        canvas.drawBitmap(src, matrix, paint);
        return bmp;
    }

    @Pixel
    public static Vec2f getSize(IBitmap bmp) {
        return new Vec2f(bmp.getWidth(), bmp.getHeight());
    }

    public static boolean transferMetaData(DataSourcePool pool, Id id, File target) throws IOException {
        Result<DTO, DSErr> res = DS.get(pool, id);

        if (res.hasErr()) {
            throw new IOException(res.getErr().asException());
        }

        DTO dto = res.get();
        MetaTags.TypedExif tags = dto.get(DTTypedExif.class, null);
        if (tags != null) {
            // in memory already, just write it
            tags.writeTags(target, MetaTags.TypedExif.WriteMode.UPDATE_EXISTING);
            return true;
        }

        // otherwise copy the tags from the source stream into the target file
        Result<?, ?> readRes = DS.read(pool, id, (InputStream in) -> {
            // A failed tag copy still counts as a successful read, so it reaches the cast below as
            // false rather than as an error.
            if (!MetaTags.transferTags(in, target, "Orientation", "ColorSpace")) {
                LoggerFactory.getLogger(UtilWdgBitmap.class).warn("failed to transfer tags from {} to {}", id, target);
                return Result.ok(false);
            }

            return Result.ok(true);
        });

        if (readRes.hasErr()) {
            LoggerFactory.getLogger(UtilWdgBitmap.class).warn("failed to read {} for {}", id, target);
            return false;
        }

        boolean ok = (Boolean) readRes.get();

        return ok;

    }
}
