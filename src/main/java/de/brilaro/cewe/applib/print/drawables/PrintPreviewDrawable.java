/*
 * Draws a ready-made preview of a print, scaled into the viewport rectangle at the drawable's
 * alpha. All rendering is delegated to UtilPrintProduction, and a render state is accepted only if
 * it matches the current print.
 */
package de.brilaro.cewe.applib.print.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.Nullable;

import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.util.UtilPrintProduction;
import de.brilaro.core.math.Vec2f;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;

import std.datasource.DataSourcePool;

public class PrintPreviewDrawable extends AbsPrintDrawable {
	public PrintPreviewDrawable(Context context) {
		super(context);
	}

	@Override
	protected synchronized boolean isValidRenderState(@Nullable RenderState state) {
		if (!super.isValidRenderState(state)) return false;

		return state != null && state.matchesImageDescriptor(getPrint());
	}

	@Override
	protected IBitmap createRenderBitmap(DataSourcePool pool, Print print, Vec2f maxSize) throws InterruptedException, IOException {
		return UtilPrintProduction.getPrintPreviewBitmap(AndroidGraphics.getInstance(), mCwResources, pool, print, maxSize);
	}

	@Override
	protected void drawRenderBitmap(Canvas canvas, Print print, Bitmap preparedPrintPreviewBitmap) {
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAlpha(getAlpha());
		canvas.drawBitmap(preparedPrintPreviewBitmap, null, getViewPortRect(getBounds(), preparedPrintPreviewBitmap), paint);
	}
}
