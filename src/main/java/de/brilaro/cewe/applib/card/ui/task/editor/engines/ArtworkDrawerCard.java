/*
 * Extends the artwork drawer to paint fold hints next to a folded card page. The constructor finds
 * the article's fold category and the active page, and drawForeground selects one of four routines
 * by page index. Each routine builds a triangle or trapezoid on or beyond the target area's edges
 * and fills it through a shared paint with a linear gradient; the inner-page routines also stroke
 * the fold edge. setProjectGroup recomputes mActivePage when the group changes, because drawing
 * depends on it and on mFolding.
 */
package de.brilaro.cewe.applib.card.ui.task.editor.engines;

import android.graphics.Color;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IPath;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;

public class ArtworkDrawerCard extends ArtworkDrawer
{

	/**
	 * Holds the first of LeftFold, ShortFold, LongFold or Unfold found among the article's
	 * categories, or null if none matches.
	 */
	ArticleCategory mFolding;
	/**
	 * Logical page number modulo 4. For example, page 6 gives 2, which selects drawInnerBack.
	 */
	int mActivePage;
	/**
	 * Rotation reduced into 0..359 by setProjectGroup.
	 */
	int mRotation;
	/**
	 * A single paint is shared by all four routines; each routine replaces its shader before
	 * drawing.
	 */
	IPaint  mFrontPagePaint;
	IPaint  mLinePaint;
	int mLightColor;
	int mShadowColor;


	public ArtworkDrawerCard(IGraphics graphics, CWResources res, float scale, ProjectDocumentCard prjDoc, GroupId groupId)
	{
		super(graphics, res, scale);

		try
		{
			// The switch assigns only for the four fold categories, and the check below stops the
			// loop at the first match, so later categories cannot overwrite it.
			for (ArticleCategory cat : res.getArticleProvider().getArticleCategories(prjDoc.getArticleIdAsInt()))
			{
				switch( cat )
				{
					case LeftFold:
					case ShortFold:
					case LongFold:
					case Unfold: mFolding = cat;
				}
				// wenn gefaltet, muss mit PageNumber Klappseite gefunden werden und flag setzen,
				// ob es queroder längsrille ist und evtl. Richtungbestimmen
				if( mFolding != null )
					break;
			}



			mActivePage = groupId.getLogicalPageNumber() % 4;

		}
		catch (EntityNotFoundException e)
		{
			// Turns the checked lookup failure into an unchecked exception, so construction fails
			// outright.
			throw new RuntimeException(e);
		}

		mFrontPagePaint = graphics.createPaint();
		mFrontPagePaint.setStyle(IPaint.Style.FILL_AND_STROKE);
		mFrontPagePaint.setColor(Color.LTGRAY);

		mLinePaint = graphics.createPaint();
		mLinePaint.setColor(Color.DKGRAY);
		mLinePaint.setStrokeWidth(2);

		// Both colors receive the same opaque gray, so every gradient built from them renders as
		// one flat tone.
		mLightColor = mShadowColor = Color.argb(255,187,187,187);

	}

	@Override
	public void setProjectGroup(GroupId groupId, int forceRotationTerms60th)
	{
		super.setProjectGroup(groupId, forceRotationTerms60th);

		// Adds 360000 first so that negative inputs down to that size still give a non-negative
		// remainder. For example, -90 becomes 359910, and 359910 % 360 = 270.
		forceRotationTerms60th += 1000 * 360;
		mRotation = forceRotationTerms60th % 360;

		mActivePage = groupId.getLogicalPageNumber() % 4;
	}


	@Override
	public void drawForeground(ICanvas canvas, RectF cropArea360th, RectF targetArea360th, float anchorX, float anchorY, float scaleX, float scaleY)
	{
		super.drawForeground(canvas, cropArea360th, targetArea360th, anchorX, anchorY, scaleX, scaleY);
		// Unfold returns here, so the Unfold branches inside the drawing routines are not reached
		// through this method.
		if( mFolding == ArticleCategory.Unfold )
			return;

		// Page mapping: 0 draws the outer front, 1 the outer back, 2 the inner back and 3 the
		// inner front.
		switch( mActivePage )
		{
			case 0: drawOuterFront( canvas, targetArea360th); break;
			case 3: drawInnerFront( canvas, targetArea360th); break;
			case 2: drawInnerBack( canvas, targetArea360th); break;
			case 1: drawOuterBack( canvas, targetArea360th); break;
		}
	}

	/**
	 * Draws a triangle hanging off the page's outer edge, with its gradient running from the page
	 * interior toward the triangle's last point.
	 */
	void drawOuterFront( ICanvas canvas, RectF targetArea360th)
	{
		IPath foldTriangle;
		float triLength;
		float[] triPts;
		float triWidth	= 50f;
		IShader shader;

		switch( mFolding )
		{
			case LeftFold:
			case ShortFold:
				// The triangle runs from (left,bottom) to (right-50,bottom+50) to
				// (right-50,bottom), so it sits below the bottom edge. For a 0..360 wide, 0..360
				// tall area, the points are (0,360), (310,410) and (310,360).
				triLength = 50f;
				triPts = new float[] {
						targetArea360th.left							, targetArea360th.bottom					,
						targetArea360th.right - triWidth	, targetArea360th.bottom + triLength	,
						targetArea360th.right - triWidth	, targetArea360th.bottom
				};
				shader = mFrontPagePaint.getGraphics().createLinearGradient(
						targetArea360th.centerX()		, targetArea360th.centerY(),
						triPts[4]	, triPts[5],
						mLightColor, mShadowColor,
						IShader.TileMode.MIRROR
				);
				break;
			case LongFold:
			case Unfold:
				// Here the triangle sits left of the left edge: (left,top), (left-50,bottom-50),
				// (left,bottom-50). The gradient starts a quarter width left of center.
				triWidth = 50;
				triPts = new float[] {
						targetArea360th.left			, targetArea360th.top					, // TL
						targetArea360th.left - triWidth	, targetArea360th.bottom - triWidth	,
						targetArea360th.left 			, targetArea360th.bottom - triWidth
				};

				shader = mFrontPagePaint.getGraphics().createLinearGradient(
						targetArea360th.centerX() - targetArea360th.width() / 4f     , targetArea360th.centerY(),
						triPts[4]	, triPts[5]	,
						mLightColor, mShadowColor,
						IShader.TileMode.MIRROR
				);
				break;
			default:
				throw new RuntimeException( "folding not set");
		}
		// The shader must be set before drawPath, because the shared paint still holds the
		// previous routine's shader.
		mFrontPagePaint.setShader(shader);

		// The path returns to the first point, which closes the triangle before it is filled.
		foldTriangle = canvas.getGraphics().createPath();
		foldTriangle.moveTo(triPts[0], triPts[1]);
		foldTriangle.lineTo(triPts[2], triPts[3]);
		foldTriangle.lineTo(triPts[4], triPts[5]);
		foldTriangle.lineTo(triPts[0], triPts[1]);

		canvas.drawPath(foldTriangle, mFrontPagePaint);
	}



	/**
	 * zeichne ein Dreieck, um wie bei LeftRight die Gradiedenan
	 * der anderen Seite zu befestigen
	 */
	void drawOuterBack( ICanvas canvas, RectF targetArea)
	{
		IPath foldTriangle;
		float triLength;
		float[] triPts;
		float triWidth	= 50f;
		IShader shader;

		switch( mFolding )
		{
			case LeftFold:
			case ShortFold:
				triLength = 50f;
				// This mirrors drawOuterFront: the triangle starts at (right,bottom) and its tip
				// sits 50 in from the left edge, 50 below the bottom.
				triPts = new float[] {
						targetArea.right				, targetArea.bottom					,
						targetArea.left + triWidth		, targetArea.bottom + triLength		,
						targetArea.left + triWidth		, targetArea.bottom
				};

				shader = mFrontPagePaint.getGraphics().createLinearGradient(
						targetArea.centerX()		, targetArea.centerY(),
						triPts[4]	, triPts[5],
						mLightColor, mShadowColor,
						IShader.TileMode.MIRROR
				);
				break;
			case LongFold:
			case Unfold:
				triWidth = 50;
				triPts = new float[] {
						targetArea.left			, targetArea.top					,
						targetArea.left - triWidth	, targetArea.bottom - triWidth	,
						targetArea.left 			, targetArea.bottom - triWidth
				};
				// This uses the same triangle as the outer front but moves the gradient start a
				// quarter width right of center, at the top edge.
				shader = mFrontPagePaint.getGraphics().createLinearGradient(
						targetArea.centerX() + targetArea.width() / 4f     , targetArea.top,
						triPts[4]	, triPts[5]	,
						mLightColor, mShadowColor,
						IShader.TileMode.MIRROR
				);
				break;
			default:
				throw new RuntimeException( "folding not set");
		}
		mFrontPagePaint.setShader(shader);

		foldTriangle = canvas.getGraphics().createPath();
		foldTriangle.moveTo(triPts[0], triPts[1]);
		foldTriangle.lineTo(triPts[2], triPts[3]);
		foldTriangle.lineTo(triPts[4], triPts[5]);
		foldTriangle.lineTo(triPts[0], triPts[1]);

		canvas.drawPath(foldTriangle, mFrontPagePaint);
	}


	/**
	 * Draws a trapezoid flaring out from one edge of the inner front page, then strokes that edge
	 * as the fold line.
	 */
	void drawInnerFront(ICanvas canvas, RectF targetArea)
	{
		IPath foldTriangle;
		float trapLength;
		float[] trapPts;
		float trapWidth	= 50f;

		IShader shader;

		switch( mFolding )
		{
			case LeftFold:
			case ShortFold:

				// The trapezoid lies right of the right edge and reaches 2*50 = 100 outward while
				// widening by 50 above and below. The gradient runs 50 to the right, and MIRROR
				// reflects it across the remaining width.
				trapWidth = 50;
				trapPts = new float[] {
						targetArea.right			            , targetArea.top,           //  O
						targetArea.right                        , targetArea.bottom,         //  UR
						targetArea.right + 2*trapWidth	        , targetArea.bottom + trapWidth,
						targetArea.right + 2*trapWidth	        , targetArea.top - trapWidth
				};
                shader = mFrontPagePaint.getGraphics().createLinearGradient(
						targetArea.right		, targetArea.centerY(),
						targetArea.right + trapWidth, targetArea.centerY(),
						mLightColor, mShadowColor,
						IShader.TileMode.MIRROR
				);
				break;
			case LongFold:
				// The LongFold case uses the bottom edge: the trapezoid extends 100 below it and
				// is 50 wider on each side. It reuses trapWidth's initial 50.
				trapLength = 50;
				trapPts = new float[] {
						targetArea.left		        , targetArea.bottom,     //  UL
						targetArea.right            , targetArea.bottom,     //  UR
						targetArea.right + trapWidth, targetArea.bottom + 2*trapLength,
						targetArea.left - trapWidth	, targetArea.bottom + 2*trapLength
				};
                shader = mFrontPagePaint.getGraphics().createLinearGradient(
                        targetArea.centerX()      , targetArea.bottom,
                        targetArea.centerX()		, trapPts[5],
                        mLightColor, mShadowColor,
                        IShader.TileMode.MIRROR
                );
				break;
			// Unfold has no case here and falls to the exception; drawForeground returns before
			// that can happen.
			default:
				throw new RuntimeException( "folding not set");
		}
		mFrontPagePaint.setShader(shader);

		foldTriangle = canvas.getGraphics().createPath();
		foldTriangle.moveTo(trapPts[0], trapPts[1]);
		foldTriangle.lineTo(trapPts[2], trapPts[3]);
		foldTriangle.lineTo(trapPts[4], trapPts[5]);		
		foldTriangle.lineTo(trapPts[6], trapPts[7]);
		foldTriangle.lineTo(trapPts[0], trapPts[1]);

		canvas.drawPath(foldTriangle, mFrontPagePaint);
		// The first two points are the page edge shared with the trapezoid, so this line marks the
		// fold.
		canvas.drawLine(trapPts[0], trapPts[1], trapPts[2], trapPts[3], mLinePaint);
	}


	/**
	 * Mirror image of drawInnerFront: the trapezoid flares left of the left edge for LeftFold and
	 * ShortFold, or above the top edge for LongFold.
	 */
	void drawInnerBack(ICanvas canvas, RectF targetArea)
	{
		IPath foldTriangle;
		float trapLength;
		float[] trapPts;
		float trapWidth	= 50f;

		IShader shader;

        switch( mFolding )
        {
        	case LeftFold:
        	case ShortFold:
        	    trapWidth = 50;
				trapPts = new float[] {
						targetArea.left			            , targetArea.top,          //  O
						targetArea.left                     , targetArea.bottom,         //  U
						targetArea.left - 2*trapWidth	    , targetArea.bottom + trapWidth,
						targetArea.left - 2*trapWidth	    , targetArea.top - trapWidth
				};
                shader = mFrontPagePaint.getGraphics().createLinearGradient(
						targetArea.left		, targetArea.centerY(),
						targetArea.left - trapWidth, targetArea.centerY(),
						mLightColor, mShadowColor,
						IShader.TileMode.MIRROR
				);
        		break;
        	case LongFold:
        		trapLength = 50;
        		trapPts = new float[] {
        				targetArea.left		             , targetArea.top,        //  OL
        				targetArea.right                 , targetArea.top,     // OR
        				targetArea.right + trapLength	 , targetArea.top - 2*trapWidth,
        				targetArea.left - trapLength	 , targetArea.top - 2*trapWidth
        		};
                shader = mFrontPagePaint.getGraphics().createLinearGradient(
                        targetArea.centerX()      , targetArea.top,
                        targetArea.centerX()		, trapPts[5],
                        mLightColor, mShadowColor,
                        IShader.TileMode.MIRROR
                );
        	    break;
        	default:
        		throw new RuntimeException( "folding not set");
        }
        mFrontPagePaint.setShader(shader);

		foldTriangle = canvas.getGraphics().createPath();
		foldTriangle.moveTo(trapPts[0], trapPts[1]);
		foldTriangle.lineTo(trapPts[2], trapPts[3]);
		foldTriangle.lineTo(trapPts[4], trapPts[5]);		
		foldTriangle.lineTo(trapPts[6], trapPts[7]);
		foldTriangle.lineTo(trapPts[0], trapPts[1]);

		canvas.drawPath(foldTriangle, mFrontPagePaint);
		canvas.drawLine(trapPts[0], trapPts[1], trapPts[2], trapPts[3], mLinePaint);
	}

	
}
