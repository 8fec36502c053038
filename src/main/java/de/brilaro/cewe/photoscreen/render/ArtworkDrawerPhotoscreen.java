/*
 * Prerenders two overlay bitmaps for a photoscreen editor from the cover group's bleed and cut
 * planes. updateFoldingRect sizes both bitmaps to the bleed area in screen pixels, centers the cut
 * area inside it and draws a strip of frame width along each of the cut area's four edges: shaded
 * strips with a light edge line on the foreground bitmap, white strips on the background bitmap.
 * It also records each strip's rect relative to the cut area's top-left corner. drawBackground and
 * drawForeground then scale the whole of each bitmap into the given area, so updateFoldingRect
 * must have run, as the constructor ensures, before any drawing.
 */
package de.brilaro.cewe.photoscreen.render;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.photoscreen.PhotoscreenEditor;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.ArrayList;
import java.util.List;

public class ArtworkDrawerPhotoscreen extends ArtworkDrawer {
	/**
	 * Foreground overlay: shaded strips and edge lines, with the corners and everything outside
	 * the strip frame painted in the solid background paint.
	 */
	private IBitmap mBmpFolded;
	/**
	 * Background overlay: white strips only, with the corner squares painted over.
	 */
	private IBitmap mBmpFoldBackground;
	/**
	 * Source rect spanning the full bitmaps, shared by both draw methods.
	 */
	private Rect mBmpFoldedRectSrc;
	private PhotoscreenEditor mEditor;
	private int targetWidth;
	private int targetHeight;
	private float mDipStrokeWidth;
	private float mFrameSize;
	/**
	 * Four strip rects in the order top, bottom, left, right, in pixels relative to the cut area's
	 * top-left corner; replaced on each updateFoldingRect call.
	 */
	private List<FoldingRectPosition> foldingRectPositions;

	/**
	 * The editor and stroke width must be assigned before updateFoldingRect runs, because it reads
	 * both.
	 */
	public ArtworkDrawerPhotoscreen(IGraphics graphics, CWResources resources, float screenDensity, PhotoscreenEditor editor, float dipStrokeWidth) {
		super(graphics, resources, screenDensity);
		mEditor = editor;
		mDipStrokeWidth = dipStrokeWidth;
		updateFoldingRect(graphics, screenDensity);
	}


	/**
	 * Each call replaces the position list and both bitmaps with newly drawn ones. Any failure
	 * while creating bitmaps or drawing is printed and rethrown as a RuntimeException.
	 */
	public void updateFoldingRect(IGraphics graphics, float screenDensity) {
		foldingRectPositions = new ArrayList<>();
		Plane newFoldedPlane = mEditor.getDocument().getPlane(GroupId.Cover, PlaneType.SinglePageBleed);
		de.brilaro.cewe.wdyppm.v1.Rect newFoldedRect = mEditor.getDocument().getPlane(GroupId.Cover, PlaneType.SinglePageCut).getInset();
		de.brilaro.cewe.wdyppm.v1.Rect backgroundRect = newFoldedPlane.getInset();
		float areaWidth = backgroundRect.getWidth();
		float areaHeight = backgroundRect.getHeight();
		// Frame size in tenths of a millimetre; it is scaled by screenDensity below, like the
		// plane sizes, so all drawing happens in screen pixels.
		float lineWidth = mEditor.getConstructionManual().getEditor().getFrame().getFrameSize().getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue();
		targetWidth = (int) (areaWidth*screenDensity);
		targetHeight = (int) (areaHeight*screenDensity);
		// Despite their names, targetLeft and targetTop hold the cut area's width and height in
		// pixels.
		int targetLeft = (int) (newFoldedRect.getWidth()*screenDensity);
		int targetTop = (int) (newFoldedRect.getHeight()*screenDensity);
		// Offsets that center the cut area inside the bleed area. The subtraction and halving are
		// integer operations done before the float conversion, so an odd difference rounds down: a
		// 1000 px bleed width and an 801 px cut width give 199 / 2 = 99.
		float newBackgroundX = (targetWidth - targetLeft)/2;
		float newBackgroundY = (targetHeight - targetTop)/2;

		lineWidth *= screenDensity;
		mFrameSize = lineWidth;

		mBmpFoldedRectSrc = new Rect(0, 0, targetWidth, targetHeight);
		//描边线
		try {
			mBmpFolded = graphics.createBitmap(targetWidth, targetHeight);
			mBmpFoldBackground = graphics.createBitmap(targetWidth, targetHeight);
			ICanvas canvas = graphics.createCanvas(mBmpFolded);
			ICanvas canvasBg = graphics.createCanvas(mBmpFoldBackground);
			IPaint paintWhite = graphics.createPaint();
			paintWhite.setColor(0xFFFFFFFF);

			IPaint paint = graphics.createPaint();
			// Vertical gradient over the strip height for the top strip; the other three strips
			// use their own gradients, flipped or turned sideways to match their edge.
			paint.setShader(graphics.createLinearGradient(0f, 0f, 0f, lineWidth, 0x22888888, 0x44000000, IShader.TileMode.CLAMP));

			// The top strip sits just above the cut area, from y - lineWidth to y, across the full
			// cut width.
			canvas.drawRect(newBackgroundX, newBackgroundY - lineWidth, newBackgroundX + targetLeft, newBackgroundY, paint);
			canvasBg.drawRect(newBackgroundX, newBackgroundY - lineWidth, newBackgroundX + targetLeft, newBackgroundY, paintWhite);
			IPaint linePaint0 = graphics.createPaint();
			linePaint0.setStrokeWidth(mDipStrokeWidth);
			linePaint0.setColor(0x77ffffff);
			// Semi-transparent white line drawn exactly on the cut edge, over the inner border of
			// the strip.
			canvas.drawLine(newBackgroundX, newBackgroundY, newBackgroundX + targetLeft, newBackgroundY, linePaint0);

			// Subtracting the cut origin gives the top strip as (0, -lineWidth, cutWidth, 0).
			foldingRectPositions.add(new FoldingRectPosition(newBackgroundX - newBackgroundX, (newBackgroundY - lineWidth) - newBackgroundY, newBackgroundX + targetLeft - newBackgroundX, newBackgroundY - newBackgroundY));

			IPaint paint0 = graphics.createPaint();
			paint0.setShader(graphics.createLinearGradient(0, targetHeight - lineWidth, 0, targetHeight, 0x44000000, 0x22888888, IShader.TileMode.CLAMP));

			canvas.drawRect(newBackgroundX, newBackgroundY + targetTop + lineWidth, newBackgroundX + targetLeft, newBackgroundY + targetTop, paint0);
			canvasBg.drawRect(newBackgroundX, newBackgroundY + targetTop + lineWidth, newBackgroundX + targetLeft, newBackgroundY + targetTop, paintWhite);
			linePaint0 = graphics.createPaint();
			linePaint0.setStrokeWidth(mDipStrokeWidth);
			linePaint0.setColor(0x77ffffff);
			canvas.drawLine(newBackgroundX, newBackgroundY + targetTop, newBackgroundX + targetLeft, newBackgroundY + targetTop+ (lineWidth * 0), linePaint0);

			// Bottom strip relative to the cut origin: (0, cutHeight, cutWidth, cutHeight +
			// lineWidth).
			foldingRectPositions.add(new FoldingRectPosition(newBackgroundX - newBackgroundX, newBackgroundY + targetTop - newBackgroundY, newBackgroundX + targetLeft - newBackgroundX, newBackgroundY + targetTop + lineWidth - newBackgroundY));

			IPaint paint1 = graphics.createPaint();
			paint1.setShader(graphics.createLinearGradient(0, 0, lineWidth, 0, 0x22888888, 0x44000000, IShader.TileMode.CLAMP));
			// The left strip lies just left of the cut area and spans its full height.
			canvas.drawRect(newBackgroundX - lineWidth, newBackgroundY, newBackgroundX, newBackgroundY + targetTop, paint1);
			canvasBg.drawRect(newBackgroundX - lineWidth, newBackgroundY, newBackgroundX, newBackgroundY + targetTop, paintWhite);

			linePaint0 = graphics.createPaint();
			linePaint0.setStrokeWidth(mDipStrokeWidth);
			linePaint0.setColor(0x77ffffff);
			canvas.drawLine(newBackgroundX, newBackgroundY , newBackgroundX, newBackgroundY + targetTop, linePaint0);

			// Left strip relative rect: (-lineWidth, 0, 0, cutHeight).
			foldingRectPositions.add(new FoldingRectPosition(newBackgroundX - lineWidth - newBackgroundX, newBackgroundY - newBackgroundY, newBackgroundX - newBackgroundX, newBackgroundY + targetTop - newBackgroundY));


			IPaint paint2 = graphics.createPaint();
			paint2.setShader(graphics.createLinearGradient(targetWidth - lineWidth, 0, targetWidth, 0, 0x44000000, 0x22888888, IShader.TileMode.CLAMP));
			canvas.drawRect(newBackgroundX + targetLeft, newBackgroundY, newBackgroundX + targetLeft + lineWidth, newBackgroundY + targetTop, paint2);
			canvasBg.drawRect(newBackgroundX + targetLeft, newBackgroundY, newBackgroundX + targetLeft + lineWidth, newBackgroundY + targetTop, paintWhite);

			IPaint linePaint4 = graphics.createPaint();
			linePaint4.setStrokeWidth(mDipStrokeWidth);
			linePaint4.setColor(0x77ffffff);
			canvas.drawLine(newBackgroundX + targetLeft, newBackgroundY, newBackgroundX + targetLeft, newBackgroundY + targetTop, linePaint4);

			// Right strip relative rect: (cutWidth, 0, cutWidth + lineWidth, cutHeight).
			foldingRectPositions.add(new FoldingRectPosition(newBackgroundX + targetLeft - newBackgroundX, newBackgroundY - newBackgroundY, newBackgroundX + targetLeft + lineWidth  -newBackgroundX, newBackgroundY + targetTop - newBackgroundY));

			//抠空
			//左上
			canvas.drawRect(newBackgroundX, newBackgroundY, newBackgroundX - lineWidth, newBackgroundY - lineWidth, mPaintBackgroundSolid);
			// This call and the matching foreground call paint the corner square between two
			// neighbouring strips with the solid background paint, on both bitmaps, so strips only
			// meet along the cut edges.
			canvasBg.drawRect(newBackgroundX, newBackgroundY, newBackgroundX - lineWidth, newBackgroundY - lineWidth, mPaintBackgroundSolid);
			//左下
			canvas.drawRect(newBackgroundX, newBackgroundY + targetTop, newBackgroundX - lineWidth, newBackgroundY + targetTop + lineWidth, mPaintBackgroundSolid);
			canvasBg.drawRect(newBackgroundX, newBackgroundY + targetTop, newBackgroundX - lineWidth, newBackgroundY + targetTop + lineWidth, mPaintBackgroundSolid);
			//右下
			canvas.drawRect(newBackgroundX + targetLeft, newBackgroundY + targetTop, newBackgroundX + targetLeft + lineWidth, newBackgroundY + targetTop + lineWidth, mPaintBackgroundSolid);
			canvasBg.drawRect(newBackgroundX + targetLeft, newBackgroundY + targetTop, newBackgroundX + targetLeft + lineWidth, newBackgroundY + targetTop + lineWidth, mPaintBackgroundSolid);
			//右上
			canvas.drawRect(newBackgroundX + targetLeft, newBackgroundY, newBackgroundX + targetLeft + lineWidth, newBackgroundY - lineWidth, mPaintBackgroundSolid);
			canvasBg.drawRect(newBackgroundX + targetLeft, newBackgroundY, newBackgroundX + targetLeft + lineWidth, newBackgroundY - lineWidth, mPaintBackgroundSolid);
//抠外
			canvas.drawRect(0, 0, targetWidth, newBackgroundY - lineWidth, mPaintBackgroundSolid);

			// Only the foreground bitmap is masked outside the strip frame; together these calls
			// cover the bands above, left of, below and right of it.
			canvas.drawRect(0, 0, newBackgroundX - lineWidth, targetHeight, mPaintBackgroundSolid);
			canvas.drawRect(0, newBackgroundY + targetTop + lineWidth, targetWidth, targetHeight, mPaintBackgroundSolid);
			canvas.drawRect(newBackgroundX + targetLeft + lineWidth, 0, targetWidth, targetHeight, mPaintBackgroundSolid);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}


	}

	public List<FoldingRectPosition> getFoldingRectPositions() {
		return foldingRectPositions;
	}


	@Override
	public void drawForeground(ICanvas canvas, RectF rectArea, RectF rectTarget, float pageWidth, float pageHeight, float CXPPAreaWidth, float CXPPAreaHeight) {
		// The base drawer's clipping is applied before the overlay is stretched from its full
		// bitmap into rectArea; rectTarget is not used.
		super.drawClipping(canvas, rectArea, pageWidth, pageHeight, CXPPAreaWidth, CXPPAreaHeight);
		canvas.drawBitmap(mBmpFolded, mBmpFoldedRectSrc, rectArea, null);
	}

	@Override
	public void drawBackground(ICanvas canvas, RectF rectArea, RectF rectTarget, float pageWidth, float pageHeight, float CXPPAreaWidth, float CXPPAreaHeight) {
		// Draws the white-strip bitmap stretched to rectArea, without any clipping.
		canvas.drawBitmap(mBmpFoldBackground, mBmpFoldedRectSrc, rectArea, null);
	}

	/**
	 * Bleed-area size in screen pixels, as last computed by updateFoldingRect.
	 */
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
