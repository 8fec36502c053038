/*
 * Draws advent calendar artwork as a stencil bitmap built in advance, with no background of its
 * own. When the object is built, it sizes a bitmap from the cover's single-page bleed inset times
 * scale. It then loads the stencil SVG for the article's type from the assets, stretches it onto
 * that bitmap and fills four corner rectangles with the solid background paint. drawForeground
 * draws the clipping shape and then stretches that bitmap over the cut rectangle. drawBackground
 * draws nothing, and every padding is zero.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render;

import android.graphics.Picture;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.wdg.android.AndroidCanvas;

import java.io.IOException;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

public class ArtworkDrawerAdventCalendar extends ArtworkDrawer{
	/**
	 * foreground under the clipping shape but above the opaque background - the image
	 */
	private IBitmap mBmpForeground;
	/**
	 * Always covers the whole bitmap, so the entire stencil is mapped onto the destination.
	 */
	private Rect mBmpForegroundRectSrc;

	private int              targetHeight;
	private int              targetWidth;
	private AdventCalendarEditor mEditor;
	private Path assetDir;


	public ArtworkDrawerAdventCalendar(IGraphics g, CWResources resources, float scale,
									   AdventCalendarEditor editor) {
		super(g, resources, scale);
		setClippingMode(IArtworkDrawer.ClippingMode.SOLID_COLOR);
		mEditor = editor;
		// Stencils are read from assets/adventcalendar/<type>/composed/<type>_stencils.svg.
		assetDir = Path.create("assets", "adventcalendar");
		updateStencils(g, scale, resources);
	}

	private void updateStencils(IGraphics g, float scale, CWResources resources) {
			de.brilaro.cewe.wdyppm.v1.Rect r = mEditor.getDocument().getPlane(GroupId.Cover, PlaneType.SinglePageBleed).getInset();
			float wMM = r.getWidth();
			float hMM = r.getHeight();

			// Each corner size is the bleed margin in tenths of a millimetre, minus 15, times
			// scale: a margin of 30 at scale 2 gives (30 - 15) * 2 = 30 pixels.
			float horizontalPadding = (mEditor.getConstructionManual().getProduction().getPage().getBleedMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue() - 15f) * scale;
			float verticalPadding = (mEditor.getConstructionManual().getProduction().getPage().getBleedMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue() - 15f) * scale;
			// Truncated to int, so an inset 210.7 wide at scale 2 gives a width of 421.
			targetWidth = (int) (wMM * scale);
			targetHeight = (int) (hMM * scale);

			mBmpForegroundRectSrc = new Rect(0, 0, targetWidth, targetHeight);
			mBmpForeground = g.createBitmap(targetWidth, targetHeight);

			// A missing article is only logged. No stencil is drawn onto the bitmap, yet
			// drawForeground still draws it.
			Article article = null;
			try {
				article = resources.getArticleProvider().getArticleById(mEditor.getDocument().getArticleIdAsInt());
			} catch (EntityNotFoundException e) {
				Log.e(getClass().getSimpleName(), "Article not found!: " + mEditor.getDocument().getArticleIdAsInt());
			}

			if (article != null && article.getType() != null) {
				// The lower-cased article type picks both the asset folder and the file name.
				String t = article.getType().toLowerCase();
				try {
					Result<SVG, DSErr> svgRet = DS.read(resources.getResources(), Path.createChild(assetDir, t,"composed", t + "_stencils.svg"), inputStream -> {
						try {
							return Result.ok(SVG.getFromInputStream(inputStream));
						} catch (Throwable e) {
							return Result.err(DSErr.auto(e));
						}
					});
					// A read or parse error becomes an IOException, so the catch below logs it
					// like any other load failure.
					if (svgRet.hasErr()) {
						throw new IOException(svgRet.getErr().asException());
					}

					SVG svg = svgRet.get();

					Picture picture = svg.renderToPicture();
					// Separate x and y factors stretch the SVG document to fill the bitmap without
					// keeping its aspect ratio.
					float sx = (float) targetWidth / svg.getDocumentWidth();
					float sy = (float) targetHeight / svg.getDocumentHeight();

					ICanvas can = g.createCanvas(mBmpForeground);

					// save/restore limits the scale to the SVG drawing, so the margin rectangles
					// below are measured in bitmap pixels.
					can.save();
					can.scale(sx, sy);
					// The SVG Picture can only draw on the Android canvas underneath, so the
					// graphics object must hand out AndroidCanvas instances.
					picture.draw(((AndroidCanvas)can).getDelegate());
					can.restore();
					// draw margins
					can.drawRect(0f,0f,horizontalPadding,verticalPadding, mPaintBackgroundSolid);
					can.drawRect(0f,targetHeight - verticalPadding,horizontalPadding,targetHeight, mPaintBackgroundSolid);
					can.drawRect(targetWidth - horizontalPadding,0f,targetWidth,verticalPadding, mPaintBackgroundSolid);
					can.drawRect(targetWidth - horizontalPadding,targetHeight - verticalPadding,targetWidth,targetHeight, mPaintBackgroundSolid);

				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), "Could not load " + t + "_stencils.svg");
				}

			}
	}


	@Override
	public void drawBackground(ICanvas c, RectF cutRcM, RectF totalRcM, float srcToDstX, float srcToDstY,
			float dpiToPix, float worldHtDst) {
		// do not draw background
	}


	@Override
	public void drawForeground(ICanvas c, RectF cutRcM, RectF totalRectM, float srcToDstX
			, float srcToDstY, float dpiToPix, float worldHtDst) {
		RectF dstRect = new RectF(cutRcM);
		{
			super.drawClipping(c, dstRect, srcToDstX, srcToDstY, dpiToPix, worldHtDst);
			// Drawn after the clipping, so the stencil lies on top of it and is stretched onto the
			// cut rectangle.
			c.drawBitmap(mBmpForeground, mBmpForegroundRectSrc, dstRect, null);
		}
	}


	public int getTargetWidth() {
		return targetWidth;
	}

	public int getTargetHeight() {
		return targetHeight;
	}

	@Override
	public int getPaddingLeft() {
		return 0;
	}

	@Override
	public int getPaddingTop() {
		return 0;
	}

	@Override
	public int getPaddingRight() {
		return 0;
	}

	@Override
	public int getPaddingBottom() {
		return 0;
	}
}
