/*
 * Helpers for editing v20141215 book pages against layout templates. Template areas are scaled and
 * offset into a target frame, then a time-limited recursive search pairs existing areas with
 * templates so that the summed center distances are smallest. Further helpers drop document areas
 * that are unpaired, beyond a preferred count or empty, removing them from the project document
 * while returning the kept areas. Another builds a text style from a design style, and a third
 * applies such a style to empty text areas. The search shares its result through a
 * ShortestSeguePath that it updates in place.
 */
package de.brilaro.cewe.book.migration.v20141215;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.TextStyle;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.resources.designstyle.DesignStyle;
import de.brilaro.cewe.resources.layout.Area;
import de.brilaro.cewe.wdyppm.v20141215.AreaHtml;
import de.brilaro.cewe.wdyppm.v20141215.AreaImage;
import de.brilaro.cewe.wdyppm.v20141215.GroupId;
import de.brilaro.cewe.wdyppm.v20141215.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v20141215.ProjectDocument;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.html.Unit;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class UtilEditor {

	/**
	 * Time budget in milliseconds for one pairing search, measured from the start time passed into
	 * computeSegues.
	 */
	private static long MAX_TIME_COMPUTE_SEGUES = 5000;

	private UtilEditor() {
	}

	public static interface TemplateProvider {
		boolean isAreaInPlane(de.brilaro.cewe.wdyppm.v20141215.Area area, RectF frame);
	}

	private static class AreaTemplate {
		float left;
		float top;
		float width;
		float height;
		float rotation;
	}

	/**
	 * One pairing of an existing document area with a normalized template area; a list of these
	 * forms a candidate assignment.
	 */
	private static class AreaToTemplateSegue {
		public de.brilaro.cewe.wdyppm.v20141215.Area areaOrig;
		public AreaTemplate areaTemp;
	}

	/**
	 * Best assignment found so far and its summed distance; the search replaces both whenever a
	 * complete assignment is shorter.
	 */
	private static class ShortestSeguePath {
		public List<AreaToTemplateSegue> path;
		public double distMin;
	}

	/**
	 * Moves and scales the given template areas into the given frame.
	 * 
	 * @return the normalized template areas
	 */
	private static List<AreaTemplate> normalizeTemplateAreas(List<Area> temPlaneAreas, RectF frame, float scaleXFactor,
			float scaleYFactor) {
		// Example: frame.left 100, area left 10 and scaleXFactor 2 give a normalized left of 120
		// and a width twice the template width; rotation is kept unscaled.
		final List<AreaTemplate> normalizedTemplates = new ArrayList<AreaTemplate>();
		for (Area area : temPlaneAreas) {
			final AreaTemplate normalizedTemplate = new AreaTemplate();
			normalizedTemplate.left = frame.left + area.getLeft() * scaleXFactor;
			normalizedTemplate.top = frame.top + area.getTop() * scaleYFactor;
			normalizedTemplate.width = area.getWidth() * scaleXFactor;
			normalizedTemplate.height = area.getHeight() * scaleYFactor;
			normalizedTemplate.rotation = area.getRotation();
			normalizedTemplates.add(normalizedTemplate);
		}
		return normalizedTemplates;
	}

	private static boolean hasAreaOrig(List<AreaToTemplateSegue> segues, de.brilaro.cewe.wdyppm.v20141215.Area areaOrig) {
		for (AreaToTemplateSegue s : segues) {
			// Matching is by reference identity, so two distinct but equal areas are told apart.
			if (s.areaOrig == areaOrig) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasAreaTemp(List<AreaToTemplateSegue> path, AreaTemplate areaTemp) {
		for (AreaToTemplateSegue s : path) {
			if (s.areaTemp == areaTemp) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param currentPath
	 *            null for first call.
	 */
	private static void computeSegues(List<de.brilaro.cewe.wdyppm.v20141215.Area> origAreas, List<AreaTemplate> templates,
			List<AreaToTemplateSegue> currentPath, ShortestSeguePath shortestPath, double distSoFar,
			long startTimeMillisec) {
		if (currentPath == null) {
			currentPath = new ArrayList<AreaToTemplateSegue>();
		}
		// With no areas or no templates nothing can be paired, so shortestPath keeps its previous
		// contents.
		if (origAreas.size() < 1 || templates.size() < 1) {
			return;
		}
		// The check runs at each call's entry, so once the budget is spent deeper calls return at
		// once and the best assignment found so far is kept, which need not be the shortest.
		if ((System.currentTimeMillis() - startTimeMillisec) > MAX_TIME_COMPUTE_SEGUES) {
			// time limit reached, cancel computation
			return;
		}
		for (int indexOrig = 0; indexOrig < origAreas.size(); indexOrig++) {
			final de.brilaro.cewe.wdyppm.v20141215.Area areaOrig = origAreas.get(indexOrig);
			// Each unpaired original area is tried as the next pairing, and for it only the
			// nearest template not yet used is considered, so the search branches over area order
			// but picks templates greedily.
			if (!hasAreaOrig(currentPath, areaOrig)) {
				// A copy is extended so that sibling branches keep their own unmodified path.
				final ArrayList<AreaToTemplateSegue> myPath = new ArrayList<AreaToTemplateSegue>(currentPath);
				AreaTemplate nearestTemplate = null;
				double minDist = Double.MAX_VALUE;
				for (int indexTemp = 0; indexTemp < templates.size(); indexTemp++) {
					final AreaTemplate currentTemplate = templates.get(indexTemp);
					if (!hasAreaTemp(currentPath, currentTemplate)) {
						double dist = dist(areaOrig, currentTemplate);
						if (dist < minDist) {
							minDist = dist;
							nearestTemplate = currentTemplate;
						}
					}
				}
				AreaToTemplateSegue segue = new AreaToTemplateSegue();
				segue.areaTemp = nearestTemplate;
				segue.areaOrig = areaOrig;
				myPath.add(segue);

				// Limit for recursion is reached?
				if (myPath.size() < Math.min(origAreas.size(), templates.size())) {
					computeSegues(origAreas, templates, myPath, shortestPath, distSoFar + minDist, startTimeMillisec);
				} else {
					double myPathLength = distSoFar + minDist;
					// Only a strictly shorter total replaces the stored path, so
					// shortestPath.distMin must start above any reachable sum, such as
					// Double.MAX_VALUE.
					if (myPathLength < shortestPath.distMin) {
						shortestPath.distMin = myPathLength;
						shortestPath.path = myPath;
					}
				}
			}
		}
	}

	/**
	 * Distance between the centers of the two rectangles; for example, an area at 0,0 sized 10x10
	 * has center 5,5 and a template at 6,1 sized 4x2 has center 8,2, giving sqrt(9 + 9), about
	 * 4.24.
	 */
	private static double dist(de.brilaro.cewe.wdyppm.v20141215.Area areaOrig, AreaTemplate currentTemplate) {
		return Math.sqrt(Math.pow(areaOrig.getLeft() + areaOrig.getWidth() / 2.0f
				- (currentTemplate.left + currentTemplate.width / 2.0f), 2)
				+ Math.pow(areaOrig.getTop() + areaOrig.getHeight() / 2.0f
						- (currentTemplate.top + currentTemplate.height / 2.0f), 2));
	}

	private static List<de.brilaro.cewe.wdyppm.v20141215.Area> removeUnusedAreas(ProjectDocument projectDocument,
			List<de.brilaro.cewe.wdyppm.v20141215.Area> allAreas, List<AreaToTemplateSegue> segues) {
		final List<de.brilaro.cewe.wdyppm.v20141215.Area> remainingAreas = new ArrayList<de.brilaro.cewe.wdyppm.v20141215.Area>();
		for (de.brilaro.cewe.wdyppm.v20141215.Area area : allAreas) {
			// A null segue list removes every area; the kept areas are returned.
			if (segues == null || !hasAreaOrig(segues, area)) {
				projectDocument.removeArea(area.getId());
			} else {
				remainingAreas.add(area);
			}
		}
		return remainingAreas;
	}

	private static List<de.brilaro.cewe.wdyppm.v20141215.Area> removeAreas(ProjectDocument pd,
			List<de.brilaro.cewe.wdyppm.v20141215.Area> areas, int preferred) {
		final List<de.brilaro.cewe.wdyppm.v20141215.Area> remainingAreas = new ArrayList<de.brilaro.cewe.wdyppm.v20141215.Area>();
		// The first preferred areas are kept in list order; when preferred exceeds the list size,
		// nothing is removed.
		for (int i = 0; i < Math.min(areas.size(), preferred); i++) {
			remainingAreas.add(areas.get(i));
		}

		for (int i = preferred; i < areas.size(); i++) {
			pd.removeArea(areas.get(i).getId());
		}
		return remainingAreas;
	}

	private static List<de.brilaro.cewe.wdyppm.v20141215.Area> removeEmptyAreas(ProjectDocument projectDocument,
			List<de.brilaro.cewe.wdyppm.v20141215.Area> allAreas, List<String> outRemovedAreas) throws ProjectDocument.ValidationException {
		final List<de.brilaro.cewe.wdyppm.v20141215.Area> remainingAreas = new ArrayList<de.brilaro.cewe.wdyppm.v20141215.Area>();
		// Areas with neither an image nor an HTML abstraction stay in the document but are left
		// out of the returned list.
		for (de.brilaro.cewe.wdyppm.v20141215.Area area : allAreas) {
			if (area.hasAbstraction(AreaImage.class)) {
				// check if contains no image
				AreaImage areaImage = area.getAbstraction(AreaImage.class);
				if (areaImage.isEmpty()) {
					projectDocument.removeArea(area.getId());
					// Ids of removed areas are appended to the caller's list so that the caller
					// can see which areas were deleted.
					outRemovedAreas.add(area.getId());
				} else {
					remainingAreas.add(area);
				}
			} else if (area.hasAbstraction(AreaHtml.class)) {
				final AreaHtml areaHtml = area.getAbstraction(AreaHtml.class);
				if (areaHtml.isEmpty()) {
					projectDocument.removeArea(area.getId());
					outRemovedAreas.add(area.getId());
				} else {
					remainingAreas.add(area);
				}
			}
		}
		return remainingAreas;
	}

	/**
	 * Applies the given text style to all text areas without text.
	 */
	private static void applyFontConfig(List<de.brilaro.cewe.wdyppm.v20141215.Area> allAreas, GroupId currentGroup, TextStyle textStyle) {
		for (de.brilaro.cewe.wdyppm.v20141215.Area area : allAreas) {
			if (area.hasAbstraction(AreaHtml.class)) {
				HtmlTextEditorPPM htmlTextEditorPPM = HtmlTextEditorPPM.editHTML(area.getAbstraction(AreaHtml.class));
				if (htmlTextEditorPPM.getText().length() == 0) {
					htmlTextEditorPPM.setFont(textStyle.getTypeface());
					htmlTextEditorPPM.setColor(textStyle.getColor());
					// The style size is converted to points before it is set, so a size given in
					// another length unit is translated rather than reinterpreted.
					htmlTextEditorPPM.setTextSize((float) textStyle.getSize().getAs(Scalar.UnitLength.Point).getValue(),
							Unit.POINT);
					htmlTextEditorPPM.invalidate();
				}
			}
		}
	}

	public static TextStyle createTextStyle(DesignStyle designStyle) {
		// Every style uses 16 points; only the typeface and the color depend on the design style.
		final Scalar<Scalar.UnitLength> size = Scalar.UnitLength.length(16.0, Scalar.UnitLength.Point);
		ITypeface typeFace = SkiaGraphics.getInstance().getFontManager().getFontFamily("Arial")
				.getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);
		if (designStyle == null) {
			// opaque black
			return new TextStyle(typeFace, 0xFF000000, size);
		} else {
			// The color is parsed outside the try block, so a parse failure propagates to the
			// caller.
			final int color = Color.parseColor(designStyle.getFonts().getColor());
			try {
				typeFace = SkiaGraphics.getInstance().getFontManager()
						.getFontFamily(designStyle.getFonts().getFonts().get(0).getValue())
						.getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);
			} catch (Exception e) {
				// On any exception, including one from an empty font list, the Arial typeface
				// stays in use together with the design style's color.
				LoggerFactory.getLogger(UtilEditor.class).warn("failed to load typeface", e);
			}
			return new TextStyle(typeFace, color, size);
		}
	}
}
