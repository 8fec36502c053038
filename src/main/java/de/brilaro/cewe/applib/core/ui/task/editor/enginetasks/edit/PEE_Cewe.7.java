package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;
import android.graphics.Canvas;
import android.graphics.Paint;
import androidx.annotation.Nullable;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.skia.Matrix;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.OutsideToolLocation;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.UtilInnerMatrix;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import std.datasource.abstractions.dao.Id;

public abstract class PEE_Cewe
		extends AbsEngineTask
		implements IProjectEditEngine<Canvas, GroupId>{
	public interface ListenerOnFile {
		void onFileAdd(Id fileId);
		void onFileRemove(Id fileId);
	}

	public interface ListenerOnVideo {
		void onVideoAreaAdd(AreaImage area, PropertiesVideo props, RunnableOnce finishing);
	}

	public interface ListenerOnTemplate {
		void onTemplate(Template tpl);
		void onTemplateSet(Template tpl);
	}

	public interface ListenerOnContent {
		void onSetImageEffect(AreaImage src);
	}

	private ToolMode              mToolMode                 = ToolMode.NONE;
	private boolean mInToolEditMode;

	private OutsideToolLocation   mToolLocMove              = OutsideToolLocation.RIGHT;
	private OutsideToolLocation   mToolLocRotate            = OutsideToolLocation.BOTTOM;

	private UtilInnerMatrix       mUtilInnerMatrix          = new UtilInnerMatrix();

	private List<Float>           mHelpLinesSolidH;
	private List<Float>           mHelpLinesSolidV;
	private List<String>          mHelpLinesSolidHText;
	private List<String>          mHelpLinesSolidVText;
	private List<Float>           mHelpLinesDashedH;
	private List<Float>           mHelpLinesDashedV;
	private List<String>          mHelpLinesDashedHText;
	private List<String>          mHelpLinesDashedVText;

	private Area                  mObjSelected;
	protected Area                mObjMarked;
	protected boolean             mSideButtonsDisabled = false;
	private int mViewportWidth;
	private int mViewportHeight;

	// Listeners
	private ListenerOnFile        mListenerOnImage;
	private ListenerOnVideo       mListenerOnVideo;
	protected ListenerOnTemplate  mListenerOnTemplate;
	private ListenerOnContent     mListenerOnContent;

	// Helper
	protected final AreaHelper    mAreaHelper;

	// Help lines
	private final int             mHelpLinesGap;
	private Paint mHelpLinesPaintSolid;
	private Paint mHelpLinesPaintText;
	private Paint mHelpLineCirclePaint;
	private int mCustomHelpLinesMargin;
	private int mCustomHelpLinesMarginToLine;
	private int mHelpLineOverdrawLength;

	protected Map<GroupId, AreaHelper.DrawingAreasCenterInfos> mDrawingAreasCenterInfo;
	private Map<GroupId, List<StaticAreaPos>> mAreaPositions;
	private Map<GroupId, List<StaticAreaPos>> mSavedAreaPositions;
	private Map<GroupId, Boolean> mHasOverlappingAreas;


	private class Boundaries {
		float left;
		float top;
		float width;
		float height;
	}




	/**
	 * Draws a vertical dashed line at page x, scaled by the view matrix. It runs from above the
	 * cut rectangle to below it, by half the bleed margin plus the overdraw length. The label, if
	 * any, is drawn next to the top of the line.
	 */
	private final void drawHelpLineDashedV(Canvas canvas, Paint linePaint, Paint linePaint2, float x, String label) {
			RectF fullRectCut = getFullRectCut();

			float length = (getFullRectBleed().width() - fullRectCut.width()) / 2f + mHelpLineOverdrawLength;

			x *= mViewMatrixS;

			// Each dash plus its following gap covers twice the gap, hence the division by 2.
			float segmentCount = Math.round((fullRectCut.height() + length * 2f) * mViewMatrixS / mHelpLinesGap / 2);

			float pos = -length * mViewMatrixS;
			for (int i = 0; i < segmentCount; i++) {
				canvas.drawLine(x, pos, x, pos + mHelpLinesGap, linePaint);
				// A second dash is drawn 1.5 stroke widths to the right with the second paint,
				// giving a double line.
				canvas.drawLine(x + linePaint.getStrokeWidth() * 1.5f, pos, x + linePaint.getStrokeWidth() * 1.5f, pos + mHelpLinesGap, linePaint2);

				pos += mHelpLinesGap * 2;
			}

			if (label != null) {
				canvas.drawText(label, x + mCustomHelpLinesMarginToLine, mCustomHelpLinesMargin + linePaint.getTextSize(), mHelpLinesPaintText);
			}
		}

		private final void drawHelpLineDashedV(Canvas canvas, Paint linePaint, Paint linePaint2, float x) {
			drawHelpLineDashedV(canvas, linePaint, linePaint2, x, null);
		}

	/**
	 * Dashes are laid along the line through both points, far enough to cross the whole viewport
	 * in either direction. For example, a 300x400 viewport has a diagonal of 500. Times 1.2 that
	 * is 600, which with a gap of 10 gives 60 segments.
	 */
	private final void drawHelpLineDiag(Canvas c, float x1, float y1, float x2, float y2) {
		int w = mViewportWidth;
		int h = mViewportHeight;
		float diag = (float)Math.sqrt(w * w + h * h);

		float segmentCount = Math.round(diag * 1.2f / mHelpLinesGap);
		// Rounds an odd count up to the next even number, for example 7 to 8.
		segmentCount += segmentCount % 2f;

		float xDiff = x1 - x2;
		float yDiff = y1 - y2;
		float diff = (float)Math.sqrt(xDiff * xDiff + yDiff * yDiff);

		float xStep = (xDiff / diff) * mHelpLinesGap;
		float yStep = (yDiff / diff) * mHelpLinesGap;

		// The start is offset by the distance modulo one dash-plus-gap period, so the dash pattern
		// keeps the same phase relative to the line. It is then moved back segmentCount steps, so
		// the dashes run well before the first point.
		float xStart = x1 + (x2 - x1) % (xStep * 2);
		float yStart = y1 + (y2 - y1) % (yStep * 2);
		xStart -= segmentCount * xStep;
		yStart -= segmentCount * yStep;
		for (int i = 0; i < segmentCount; i++) {
			c.drawLine(xStart, yStart, xStart + xStep, yStart + yStep, mHelpLinesPaintSolid);
			xStart += xStep * 2;
			yStart += yStep * 2;
		}
	}

	private final void drawHelpLineCircle(Canvas c, float x, float y, float x1, float y1, boolean thick) {
		float xDiff = x - x1;
		float yDiff = y - y1;
		float r = (float)Math.sqrt(xDiff * xDiff + yDiff * yDiff);

		mHelpLineCirclePaint.setColor(thick ? 0xFF000000 : 0xFF5F5F5F);

		c.drawCircle(x, y, r, mHelpLineCirclePaint);
	}

	/**
	 * Set the current tool mode.
	 * @param mode
	 *            Tool mode id
	 */
	public void setToolMode(ToolMode mode) {
		mToolMode = mode;
	}

	public void setIsInEditMode(boolean isEditMode) {
		mInToolEditMode = isEditMode;
	}

	public void setToolLocMove(OutsideToolLocation location) {
		mToolLocMove = location;
	}

	public void setToolLocRotate(OutsideToolLocation location) {
		mToolLocRotate = location;
	}

	/**
	 * Check if wanted width and height are bigger than the area minimum size
	 *
	 * @param fW
	 *            Float value of wanted width
	 * @param fH
	 *            Float value of wanted height
	 * @return true if both values are bigger than the area minimum size
	 */
	private boolean isMinSize(float fW, float fH) {
		// Both sides must be strictly greater than the minimum. A value equal to the minimum
		// fails.
		float f = getAreaMinSize();
		return (fW > f && fH > f);
	}

	@Override
	public void setViewPort(final int pWidth, final int pHeight) {
		mViewportWidth = pWidth;
		mViewportHeight = pHeight;
	}

	/**
	 * Set listener
	 *
	 * @param pListener
	 *            Listener for on image interaction
	 */
	public void setListenerOnImage(ListenerOnFile pListener) {
		mListenerOnImage = pListener;
	}

	/**
	 * Set help lines
	 *
	 * @param pHelpLines
	 *            List of help lines (pixel)
	 */
	public void setCustomHelpLinesSolidV(List<Float> pHelpLines) {
		// Passing lines without labels clears any earlier labels for this direction.
		mHelpLinesSolidV = pHelpLines;
		mHelpLinesSolidVText = null;
	}

	public void setCustomHelpLinesSolidV(List<Float> pHelpLines,
			List<String> pHelpLinesText) {
		// Labels are matched to lines by index, so both lists must be the same size. Otherwise an
		// IllegalStateException is thrown and the previous lines are kept.
		if (pHelpLines.size() != pHelpLinesText.size()) {
			throw new IllegalStateException(
					"lines and texts have to have the same length");
		}

		mHelpLinesSolidV = pHelpLines;
		mHelpLinesSolidVText = pHelpLinesText;
	}

	/**
	 * Set help lines
	 *
	 * @param pHelpLines
	 *            List of help lines (pixel)
	 */
	public void setCustomHelpLinesSolidH(List<Float> pHelpLines) {
		mHelpLinesSolidH = pHelpLines;
		mHelpLinesSolidHText = null;
	}

	public void setCustomHelpLinesSolidH(List<Float> pHelpLines,
			List<String> pHelpLinesText) {
		if (pHelpLines.size() != pHelpLinesText.size()) {
			throw new IllegalStateException(
					"lines and texts have to have the same length");
		}

		mHelpLinesSolidH = pHelpLines;
		mHelpLinesSolidHText = pHelpLinesText;
	}

	public void setCustomHelpLinesDashedV(List<Float> pHelpLines) {
		mHelpLinesDashedV = pHelpLines;
		mHelpLinesDashedVText = null;
	}

	public void setCustomHelpLinesDashedV(List<Float> pHelpLines,
			List<String> pHelpLinesText) {
		if (pHelpLines.size() != pHelpLinesText.size()) {
			throw new IllegalStateException(
					"lines and texts have to have the same length");
		}

		mHelpLinesDashedV = pHelpLines;
		mHelpLinesDashedVText = pHelpLinesText;
	}

	public void setCustomHelpLinesDashedH(List<Float> pHelpLines) {
		mHelpLinesDashedH = pHelpLines;
		mHelpLinesDashedHText = null;
	}

	public void setCustomHelpLinesDashedH(List<Float> pHelpLines,
			List<String> pHelpLinesText) {
		if (pHelpLines.size() != pHelpLinesText.size()) {
			throw new IllegalStateException(
					"lines and texts have to have the same length");
		}

		mHelpLinesDashedH = pHelpLines;
		mHelpLinesDashedHText = pHelpLinesText;
	}

	// GETTER //////////////////////////////////////////////////////////////////

	/**
	 * @return Selected area
	 */
	@Nullable
	public Area getObjSelected() {
		return mObjSelected;
	}

	/**
	 * @return Marked area
	 */
	@Nullable
	public Area getObjMarked() {
		return mObjMarked;
	}

	public void setListenerOnTemplate(ListenerOnTemplate pListener) {
		mListenerOnTemplate = pListener;
	}

	public void setListenerOnVideo(ListenerOnVideo pListener) {
		mListenerOnVideo = pListener;
	}

	public void setListenerOnContent(ListenerOnContent pListener) {
		mListenerOnContent = pListener;
	}

	public void disableSideButtons() {
		mSideButtonsDisabled = true;
	}

	public void enableSideButtons() {
		mSideButtonsDisabled = false;
	}

	public void saveMatrices() {
		saveMatrices(getGroup());
	}

	/**
	 * Takes a deep copy of each position for the group, so later edits to the live positions leave
	 * the snapshot intact. It does nothing if the group has no positions yet.
	 */
	public void saveMatrices(Group group) {
		if (mAreaPositions.get(group.getId()) == null) {
			return;
		}

		mSavedAreaPositions.put(group.getId(), new ArrayList<StaticAreaPos>());

		for (StaticAreaPos ePos : mAreaPositions.get(group.getId())) {
			StaticAreaPos saved = new StaticAreaPos();
			saved.copy(ePos);

			mSavedAreaPositions.get(group.getId()).add(saved);
		}
	}

	public void resizeContentIfNeeded(float newWidthTotal, float newHeightTotal, boolean inPlace) {
		resizeContentIfNeeded(newWidthTotal, newHeightTotal, inPlace, getGroup());
	}

	/**
	 * Re-lays out every area of the group for a new total size. It uses the live positions and,
	 * when inPlace is false, the saved inner matrices. If either position list is missing, only
	 * the drawing areas are refreshed and their centres restored.
	 */
	public void resizeContentIfNeeded(float newWidthTotal, float newHeightTotal, boolean inPlace, Group group) {
		if (mAreaPositions.get(group.getId()) == null || mSavedAreaPositions.get(group.getId()) == null) {
			updateDrawingAreas(group);
			if (mDrawingAreasCenterInfo.get(group.getId()) != null) {
				try {
					mAreaHelper.restoreDrawingAreaCenters(mDrawingAreasCenterInfo.get(group.getId()));
				} catch (Exception e) {
					e.printStackTrace();
				}

				mDrawingAreasCenterInfo.put(group.getId(), null);
			}

			return;
		}

		// The saved list is read with the same index, so it must hold one entry per live position,
		// in the same order. saveMatrices builds it that way.
		for (int i = 0; i < mAreaPositions.get(group.getId()).size(); i++) {
			StaticAreaPos ePos = mAreaPositions.get(group.getId()).get(i);
			StaticAreaPos ePosSaved = mSavedAreaPositions.get(group.getId()).get(i);

			// Production backgrounds keep their geometry and are never resized here.
			if (ePos.area.hasAbstraction(AreaProductionBackground.class)) {

				continue;
			}

			float left;
			float top;
			float width;
			float height;

			// Without overlap, the fixed margins stay in pixels and only the inner span is shared
			// out by weight. For example, a total of 1000 with static left/right margins of 50
			// leaves an inner width of 900. A widthWeight of 0.5 then gives 450, and a leftWeight
			// of 0.1 gives left = 50 + 90 = 140.
			if (!mHasOverlappingAreas.get(group.getId())) {
				float innerWidth = newWidthTotal - ePos.leftStatic - ePos.rightStatic;
				float innerHeight = newHeightTotal - ePos.topStatic - ePos.bottomStatic;

				width = innerWidth * ePos.widthWeight;
				height = innerHeight * ePos.heightWeight;

				left = ePos.leftStatic + innerWidth * ePos.leftWeight;
				top = ePos.topStatic + innerHeight * ePos.topWeight;

				// Widths below 100 are raised to 100 while the centre is kept. For example, width
				// 60 moves left by 20.
				if (width < 100) {

					left = left - ((100 - width) / 2f);
					width = 100;
				}

				if (height < 100) {

					top = top - ((100 - height) / 2f);
					height = 100;
				}
			} else {
				// With overlapping areas, the current rotated bounds are scaled proportionally by
				// the change in total size, so relative placement is preserved.
				float factorX = newWidthTotal / ePos.oldWidthTotal;
				float factorY = newHeightTotal / ePos.oldHeightTotal;

				float finalLeft = ePos.area.getLeft();
				float finalTop = ePos.area.getTop();
				float finalWidth = ePos.area.getWidth();
				float finalHeight = ePos.area.getHeight();

				Boundaries b = getRotatedBoundaries(finalLeft, finalTop, finalWidth, finalHeight, ePos.oldRotation, ePos.area.getRotation());

				left = b.left * factorX;
				top = b.top * factorY;
				width = b.width * factorX;
				height = b.height * factorY;
			}

			float oldWidth = ePos.area.getWidth();
			float oldHeight = ePos.area.getHeight();

			// Converts the result back through the rotation swap before it is written to the area.
			Boundaries b = getRotatedBoundaries(left, top, width, height, ePos.oldRotation, ePos.area.getRotation());

			left = b.left;
			top = b.top;
			width = b.width;
			height = b.height;

			ePos.area.setLeft(left);
			ePos.area.setTop(top);
			ePos.area.setWidth(width);
			ePos.area.setHeight(height);

			// Only areas with a known image size have an image matrix to rescale.
			if (ePos.imgSize == null) {
				continue;
			}

			// Scale innerMatrix
			if (!inPlace) {
				ePos.area.getAbstraction(AreaImage.class).setImageMatrix(scaleMatrix_cropMove(ePos.imgSize.getWidth(), ePos.imgSize.getHeight(), width, height, ePosSaved.innerMatrix, width - oldWidth, height - oldHeight, inPlace, oldHeight, oldWidth));
				mUtilInnerMatrix.fitMatrix(ePos
								.area
								.getAbstraction(AreaImage.class),
						ePosSaved.innerMatrix, ePos.imgSize);
			} else {
				ePos.area.getAbstraction(AreaImage.class).setImageMatrix(scaleMatrix_cropMove(ePos.imgSize.getWidth(), ePos.imgSize.getHeight(), width, height, ePos.innerMatrix, width - oldWidth, height - oldHeight, inPlace, oldHeight, oldWidth));
				mUtilInnerMatrix.fitMatrix(ePos
								.area
								.getAbstraction(AreaImage.class),
						ePos.innerMatrix, ePos.imgSize);
			}
		}

		// The drawing areas are refreshed for the current group, while the centres are restored
		// for the group that was passed in.
		updateDrawingAreas(getGroup());
		if (mDrawingAreasCenterInfo.get(group.getId()) != null) {
			try {
				mAreaHelper
						.restoreDrawingAreaCenters(mDrawingAreasCenterInfo
								.get(group.getId()));
			} catch (Exception e) {
				// A failed centre restore is logged and does not stop the resize. The stored
				// centre info is cleared in both cases.
				e.printStackTrace();
			}

			mDrawingAreasCenterInfo.put(group.getId(), null);
		}
	}

	/**
	 * Returns a 3x3 matrix with the page-resize scale applied on top of `actual`. The uniform
	 * factor is the smaller of (pageWidth + 2) / oldPageWidth and (pageHeight + 2) /
	 * oldPageHeight. For example, old 400x300 and new 598x448 give min(1.5, 1.5) = 1.5. When
	 * inPlace is true, `actual` itself is overwritten and returned. Otherwise a new array is
	 * returned and `actual` is left unchanged.
	 */
	public static float[] scaleMatrix_cropMove(float width, float height, float pageWidth, float pageHeight, float[] actual, float diffWidth, float diffHeight, boolean inPlace, float oldPageHeight, float oldPageWidth) {

		float[] m = new float[9];

		// values 0 and 4 hold the x and y scale, 2 and 5 the x and y translation
		float scale = actual[4];
		float scaleX = actual[0];
		// The smaller of the two ratios is kept, so the image is scaled evenly and not stretched
		// along one axis.
		double s = (double) ((double) (pageWidth + 2) / (double) (oldPageWidth));

		double scaleStart = s;

		s = (double) ((double) (pageHeight + 2) / (double) (oldPageHeight));

		if (scaleStart < s) {
			s = scaleStart;
		}

		Matrix matrix = new Matrix();
		matrix.setValues(actual);
		matrix.postScale((float) s, (float) s);
		matrix.getValues(m);

		// The half-difference shift is added to the translation only when the existing scale lies
		// within 3.5 of the new factor, or when the factor is zero. Each axis is checked on its
		// own.
		if (!inPlace) {
			if (s == 0 || Math.abs(scale - s) < 3.5) {
				m[5] += diffHeight / 2f;
			}

			if (s == 0 || Math.abs(scaleX - s) < 3.5) {
				m[2] += diffWidth / 2f;
			}
			return m;
		} else {
			matrix.getValues(actual);
			return actual;
		}
	}



	/**
	 * Same swap as the overload below, but driven by the area's own rotation. It returns the
	 * unchanged box when the rotation already equals newRotation.
	 */
	private Boundaries getRotatedBoundaries(Area area, int newRotation) {
		int initialRotation = area.getRotation();

		Boundaries result = new Boundaries();

		if (initialRotation == newRotation) {
			result.left = area.getLeft();
			result.top = area.getTop();
			result.width = area.getWidth();
			result.height = area.getHeight();

			return result;
		}

		if (Math.abs(initialRotation % 180) >= 45 && Math.abs(initialRotation % 180) <= 135 && initialRotation - newRotation != 0) {
			float width = area.getWidth();
			float height = area.getHeight();

			result.width = height;
			result.height = width;

			float xDiff = (result.height - result.width) / 2f;
			float yDiff = (result.width - result.height) / 2f;

			result.left = area.getLeft() + xDiff;
			result.top = area.getTop() + yDiff;
		} else {
			result.left = area.getLeft();
			result.top = area.getTop();
			result.width = area.getWidth();
			result.height = area.getHeight();
		}

		return result;
	}

	/**
	 * For rotations whose value mod 180 lies in 45..135, width and height are swapped and the box
	 * is moved so its centre stays put. For example, 200x100 at 90 degrees becomes 100x200 with
	 * left + 50 and top - 50. Any other rotation returns the box unchanged. The newRotation
	 * argument is not read.
	 */
	private Boundaries getRotatedBoundaries(float oldLeft, float oldTop, float oldWidth, float oldHeight, int oldRotation, int newRotation) {
		Boundaries result = new Boundaries();

		if (Math.abs(oldRotation % 180) >= 45 && Math.abs(oldRotation % 180) <= 135 && oldRotation % 180 != 0) {
			float width = oldHeight;
			float height = oldWidth;

			result.width = width;
			result.height = height;

			float xDiff = (result.height - result.width) / 2f;
			float yDiff = (result.width - result.height) / 2f;

			result.left = oldLeft + xDiff;
			result.top = oldTop + yDiff;
		} else {
			result.left = oldLeft;
			result.top = oldTop;
			result.width = oldWidth;
			result.height = oldHeight;
		}

		return result;
	}

	public void computeAreaPositions(float oldAreaSpaceWidth, float oldAreaSpaceHeight) {
		computeAreaPositions(oldAreaSpaceWidth, oldAreaSpaceHeight, getGroup());
	}

}
