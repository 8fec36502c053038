/*
 * Builds a stencil bitmap for an advent calendar and draws it as foreground over the clipping
 * shape, with no background. The constructor sizes the bitmap from the cover's single-page cut
 * inset times scale. It then draws the stencil SVG for the article's type into it, stretched on
 * both axes, and any load error there escapes the constructor as a RuntimeException.
 * drawForeground stretches that bitmap over the cut rectangle after the clipping. The padding
 * getters throw NotYetImplementedException.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render;

import android.graphics.Picture;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.wdg.android.AndroidCanvas;

import java.io.IOException;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

public class ArtworkDrawerTest extends ArtworkDrawer {
	/**
	 * foreground under the clipping shape but above the opaque background - the image
	 */
	private IBitmap mBmpForeground;
	private Rect mBmpForegroundRectSrc;

	private IPaint mPaintBackground;
	private float  mFrameSize;
	private int    targetHeight;
	private int    targetWidth;
	private AdventCalendarEditor mEditor;
	private Path assetDir;


	public ArtworkDrawerTest(IGraphics g, CWResources resources, float scale,
							 AdventCalendarEditor editor) {
		super(g, resources, scale);
		setClippingMode(IArtworkDrawer.ClippingMode.SOLID_COLOR);
		mPaintBackground = g.createPaint();
		mPaintBackground.setColor(0xFF767676);
		mEditor = editor;
		assetDir = Path.create("assets", "adventcalendar");
		// The stencil is built here, so a failure to load it stops construction of the drawer.
		updateStencils(g, scale, resources);
	}

	private void updateStencils(IGraphics g, float scale, CWResources resources) {
			// The size comes from the cut plane, not the bleed plane, so the bitmap spans only the
			// trimmed page.
			de.brilaro.cewe.wdyppm.v1.Rect r = mEditor.getDocument().getPlane(GroupId.Cover, PlaneType.SinglePageCut).getInset();
			float wMM = r.getWidth();
			float hMM = r.getHeight();
			// An inset of 200 by 300 at scale 1.5 gives a 300 by 450 bitmap, with any fractions
			// truncated.
			targetWidth = (int) (wMM * scale);
			targetHeight = (int) (hMM * scale);

			mBmpForegroundRectSrc = new Rect(0, 0, targetWidth, targetHeight);
			mBmpForeground = g.createBitmap(targetWidth, targetHeight);

			Article article = null;
			try {
				article = resources.getArticleProvider().getArticleById(mEditor.getDocument().getArticleIdAsInt());
			} catch (EntityNotFoundException e) {
				// A missing article is logged and no stencil is drawn. Only a failure after the
				// article is found stops construction.
				Log.e(getClass().getSimpleName(), "Article not found!: " + mEditor.getDocument().getArticleIdAsInt());
			}

			if (article != null && article.getType() != null) {
				String t = article.getType().toLowerCase();

				try {
					// The path is assets/adventcalendar/<type>/composed/<type>_stencils.svg, with
					// the article type lower-cased.
					Result<SVG, DSErr> svgRet = DS.read(resources.getResources(), Path.createChild(assetDir, t,"composed", t + "_stencils.svg"), inputStream -> {
						try {
							return Result.ok(SVG.getFromInputStream(inputStream));
						} catch (Throwable e) {
							return Result.err(DSErr.auto(e));
						}
					});
					// A read or parse error becomes an exception here, and the catch below wraps
					// it and rethrows it.
					if (svgRet.hasErr()) {
						throw new IOException(svgRet.getErr().asException());
					}

					SVG svg = svgRet.get();

					Picture picture = svg.renderToPicture();
					float sx = (float) targetWidth / svg.getDocumentWidth();
					float sy = (float) targetHeight / svg.getDocumentHeight();

					ICanvas can = g.createCanvas(mBmpForeground);

					// The scale is applied without save/restore, and nothing else is drawn on this
					// canvas afterwards.
					can.scale(sx, sy);
					// The SVG Picture can only draw on the Android canvas underneath, so the
					// graphics object must hand out AndroidCanvas instances.
					picture.draw(((AndroidCanvas) can).getDelegate());

				} catch (Exception e) {
					e.printStackTrace();
					// Every load failure, including the IOException above, is rethrown unchecked,
					// so the constructor fails rather than returning a drawer with no stencil.
					throw new RuntimeException(e);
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
			// Drawn after the clipping, with the full bitmap stretched onto a copy of the cut
			// rectangle.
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
		throw new NotYetImplementedException();
	}

	@Override
	public int getPaddingTop() {
		throw new NotYetImplementedException();
	}

	@Override
	public int getPaddingRight() {
		throw new NotYetImplementedException();
	}

	@Override
	public int getPaddingBottom() {
		throw new NotYetImplementedException();
	}
}
