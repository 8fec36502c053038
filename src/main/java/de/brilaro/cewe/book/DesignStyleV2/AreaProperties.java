/*
 * Applies the choices of a design-style ruleset to one area of a project, dispatching on the area
 * type: HTML areas get text styling and a border, image areas get a passepartout decoration and a
 * border, and SVG areas get a clipart. Where a ruleset lists several candidate elements, a
 * CounterState counter taken modulo the list size picks one. The nested runtime-data object is
 * meant to be shared across calls; it carries the data source pool, the SVG helper data and a
 * parsed-SVG cache whose per-key locks keep one key from being parsed by two threads at once.
 * getAreaPlaneType separately classifies an area by the horizontal position of its centre.
 */
package de.brilaro.cewe.book.DesignStyleV2;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.skia.SkiaGraphics;
import com.brilaro.wiz.profiler.ProfilerFactory;

import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.resources.designstyle.V2.clipart.DecorationDef;
import de.brilaro.cewe.resources.designstyle.V2.model.AlignmentHorizontalEnum;
import de.brilaro.cewe.resources.designstyle.V2.model.Borders;
import de.brilaro.cewe.resources.designstyle.V2.model.Cliparts;
import de.brilaro.cewe.resources.designstyle.V2.model.Color;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignElement;
import de.brilaro.cewe.resources.designstyle.V2.model.FontWeight;
import de.brilaro.cewe.resources.designstyle.V2.model.Passepartouts;
import de.brilaro.cewe.resources.designstyle.V2.model.Ruleset;
import de.brilaro.cewe.resources.designstyle.V2.model.Text;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM.StyleFlags;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke;
import de.brilaro.cewe.wdyppm.v1.border.BorderFactory;
import de.brilaro.cewe.wdyppm.v1.border.BorderTemplate;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.html.BlockElement.InlineElementLayouter.Mode;
import de.brilaro.html.Unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import std.Result;
import std.concurrent.LockSet;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class AreaProperties
{
	/**
	 * Shared state for all apply calls; callers that read or fill the SVG cache take lockSVG for
	 * the key first and release it with unlockSVG in a finally block, as applyClipartProperties
	 * does.
	 */
	public static class AreaPropertiesRuntimeData
	{
		private DataSourcePool dsPool;
		/**
		 * Handed to SVGUtil.instantiateSVG whenever a clipart or mask is instantiated.
		 */
		private SVGUtil.RuntimeData rtdSvg;
		/**
		 * cache for composed svgs
		 */
		private Map<String, SVG> svgCache = new TreeMap<String, SVG>();
		/**
		 * locks for svg creation
		 */
		private LockSet<String> svgLocks = LockSet.createLockHashSet();

		public AreaPropertiesRuntimeData(DataSourcePool dsPool)
		{
			this.dsPool = dsPool;
			rtdSvg = new SVGUtil.RuntimeData(dsPool);
		}

		public DataSourcePool getDsPool()
		{
			return dsPool;
		}

		/**
		 * Blocks until the per-key lock is free and throws InterruptedException if the wait is
		 * interrupted; different keys do not block each other.
		 */
		public void lockSVG(String key) throws InterruptedException
		{
			svgLocks.lock(key);
		}

		public void unlockSVG(String key)
		{
			svgLocks.unlock(key);
		}

		/**
		 * Synchronized because the TreeMap is not thread-safe and the per-key locks do not stop
		 * two threads with different keys from touching the map together.
		 */
		public synchronized SVG getSVG(String key)
		{
			return svgCache.get(key);
		}

		public synchronized void putSVG(String key, SVG svg)
		{
			svgCache.put(key, svg);
		}
	}

	/**
	 * indexed by horizontal alignment ordinal + vertical alignment ordinal * 3
	 */
	public static final Mode[] alignmentMatrix = new Mode[]
	{
			Mode.TOP_LEFT, Mode.TOP, Mode.TOP_RIGHT,
			Mode.LEFT, Mode.CENTER, Mode.RIGHT,
			Mode.BOTTOM_LEFT, Mode.BOTTOM, Mode.BOTTOM_RIGHT
	};

	/**
	 * Get the planetype for an area
	 *
	 * @param area Area
	 * @return PlaneType of passed area
	 */
	public static PlaneType getAreaPlaneType(Area area)
	{
		PlaneType type;
		Group group = area.getParentGroup();

		// The centre decides the page. Example: left 100 and width 50 give centre 125; with a
		// spine inset starting at 120 and 30 wide, 125 lies in [120, 150) and the result is
		// CoverSpineBleed.
		float areaCenter = area.getLeft() + area.getWidth() / 2f;
		if (group.hasPlane(PlaneType.CoverSpineCut))
		{
			Rect inset = group.getPlane(PlaneType.CoverSpineCut).getInset();
			if (areaCenter < inset.getLeft())
			{
				type = PlaneType.LeftPageBleed;
			}
			else if (areaCenter >= inset.getLeft() + inset.getWidth())
			{
				type = PlaneType.RightPageBleed;
			}
			else
			{
				type = PlaneType.CoverSpineBleed;
			}
		}
		else
		{
			// Without a spine plane the group must have a RightPageCut plane; any centre left of
			// its inset is on the left page.
			if (areaCenter < group.getPlane(PlaneType.RightPageCut).getInset().getLeft())
			{
				type = PlaneType.LeftPageBleed;
			}
			else
			{
				type = PlaneType.RightPageBleed;
			}
		}
		return type;
	}

	/**
	 * Area types other than Html, Image and SVG are left unchanged.
	 */
	public static void applyAreaProperties(AreaPropertiesRuntimeData rtdAreaProperties, CWProjectBook project, Ruleset ruleset, CounterState counterState, Area area) throws ApplicationException, InterruptedException
	{
		switch (area.getType())
		{
			case Html:
				applyTextProperties(rtdAreaProperties, project.getModel().get(), ruleset, area.getAbstraction(AreaHtml.class));
				applyBorderSettings(rtdAreaProperties, project.getModel().get(), area, ruleset, counterState);
				break;
			case Image:
				applyPassepartoutsSettings(rtdAreaProperties, project, area, ruleset, counterState);
				applyBorderSettings(rtdAreaProperties, project.getModel().get(), area, ruleset, counterState);
				break;
			case SVG:
				applyClipartProperties(rtdAreaProperties, project, ruleset, counterState, area.getAbstraction(AreaSVG.class));
				break;
			default:
				break;

		}
	}

	protected static void applyClipartProperties(AreaPropertiesRuntimeData rtdAreaProperties, CWProjectBook project, Ruleset ruleset, CounterState counterState, AreaSVG area) throws ApplicationException, InterruptedException
	{
		try
		{
			final Cliparts cliparts = ruleset.getCliparts();
			if (cliparts == null || cliparts.getClipartCount() == 0)
			{
				return;
			}
			// The counter wraps around the list; for example, counter 5 with 3 cliparts gives
			// index 2. The early return above ensures the divisor is never zero.
			final int index = counterState.getCounter(ruleset, cliparts.getIterate(), cliparts.getReset(), cliparts.getOrder(), CounterState.CounterEnum.CLIPART_AREA) % cliparts.getClipartCount();
			final DesignElement clipart = cliparts.getClipart(index);
			final String designElementId = clipart.getDesignElementId();
			final Id target;
			try
			{
				// Returns the Id of the SVG instance in the project data; an IOException is
				// wrapped so that callers only see ApplicationException.
				target = SVGUtil.instantiateSVG(rtdAreaProperties.rtdSvg, SVGUtil.SvgType.Clipart, designElementId, clipart.getColorMappings(), project);
			}
			catch (IOException e)
			{
				throw new ApplicationException(e);
			}
			// The cache is keyed by design element id, and the lock on that id is held from lookup
			// until insertion, so the same SVG is not parsed by two threads at once.
			rtdAreaProperties.lockSVG(designElementId);
			SVG svg;
			try
			{
				svg = rtdAreaProperties.getSVG(designElementId);
				if (svg == null)
				{
					// Reads the instantiated SVG from the project data; a parse failure becomes a
					// DSErr instead of escaping the lambda, and the profiler is stopped even if
					// parsing fails.
					final Result<SVG,DSErr> result = DS.read(project.getData(), target, inputStream ->
					{
						ProfilerFactory.getThreadLocalProfiler().start(AreaProperties.class, "readSVGFromStream");
						try
						{
							return Result.ok(SVG.getFromInputStream(inputStream));
						}
						catch (SVGParseException e)
						{
							return Result.err(DSErr.auto(e));
						}
						finally
						{
							ProfilerFactory.getThreadLocalProfiler().stop();
						}
					});
					if (!result.isOk())
					{
						throw new ApplicationException(result.getErr().asException());
					}
					svg = result.get();
					rtdAreaProperties.putSVG(designElementId, svg);
				}
			}
			finally
			{
				// Released in finally, so an exception while reading or parsing does not leave
				// other threads blocked on this id.
				rtdAreaProperties.unlockSVG(designElementId);
			}
			area.setSVG(target);

			final Area a = area.getArea();
			// Both sizes are truncated to whole units before scaling.
			final Dimension target_size = new Dimension((int) a.getWidth(), (int) a.getHeight());
			final Dimension svg_size = new Dimension((int) svg.getDocumentWidth(), (int) svg.getDocumentHeight());

			Scale scale;
			// With the aspect ratio kept, the SVG is fitted inside the area; otherwise it is
			// stretched to match the area's width and height separately.
			if (clipart.isKeepAspectRatio())
			{
				scale = Scale.scaleToFitInside(target_size);
			}
			else
			{
				scale = Scale.scaleToMatch(target_size.getWidth(), target_size.getHeight());
			}
			Dimension size = scale.apply(svg_size);
			if (clipart.isKeepAspectRatio())
			{
				// resize area according to aspect ratio
				final float diff_w = a.getWidth() - size.getWidth();
				if (Math.abs(diff_w) > 0.01f)
				{
					a.setLeft(a.getLeft() + diff_w / 2.0f);
					a.setWidth(a.getWidth() - diff_w);
				}
				final float diff_h = a.getHeight() - size.getHeight();
				if (Math.abs(diff_h) > 0.01f)
				{
					a.setTop(a.getTop() + diff_h / 2.0f);
					a.setHeight(a.getHeight() - diff_h);
				}
			}

			// Starts as identity; with no mirror axis the stored inner matrix stays identity.
			IMatrix matrix = SkiaGraphics.getInstance().createMatrix();
			if (clipart.getMirrorAxis() != null)
			{
				switch (clipart.getMirrorAxis())
				{
					case Y:
						// Translating by the SVG document size and then scaling by -1 maps x to
						// width minus x, so the flipped content stays in the original box; the
						// matrix works in SVG document units, not area units.
						matrix.preTranslate(svg_size.getWidth(), 0);
						matrix.preScale(-1, 1);
						break;
					case X:
						matrix.preTranslate(0, svg_size.getHeight());
						matrix.preScale(1, -1);
						break;
					case BOTH:
						matrix.preTranslate(svg_size.getWidth(), svg_size.getHeight());
						matrix.preScale(-1, -1);
						break;
				}
			}
			// The 3x3 matrix is flattened into nine values for the area.
			float[] values = new float[9];
			matrix.getValues(values);
			area.setInnerMatrix(values);

			final Markers.MarkerSet<Markers.AreaRestrictionFlag> restrictions = area.getArea().getMarkerHelper().getRestrictions();
			// Removal of the content is always restricted, and aspect-ratio changes are restricted
			// only when the clipart keeps its ratio.
			restrictions.put(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT);
			if (clipart.isKeepAspectRatio())
			{
				restrictions.put(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO);
			}
		}
		finally
		{
			// Logs the profiler state even when an exception leaves the method.
			Log.d(AreaProperties.class, ProfilerFactory.getThreadLocalProfiler().toString());
		}
	}

	public static void applyTextProperties(AreaPropertiesRuntimeData rtdAreaProperties, ProjectDocument model, Ruleset ruleset, AreaHtml htmlArea)
	{
		String tag = htmlArea.getCeweTag();
		// A missing or empty tag becomes "content" and is written back to the area before the rule
		// lookup.
		if (tag == null || tag.isEmpty())
		{
			tag = "content";
			htmlArea.setCeweTag(tag);
		}
		Text text_rule = null;
		if (ruleset.getTexts() != null)
		{
			// Without a texts section in the ruleset the rule stays null, and applyTextRule then
			// only marks the area empty.
			text_rule = ruleset.getTexts().getText(tag);
		}
		applyTextRule(htmlArea, text_rule);
	}

	public static void applyTextRule(AreaHtml htmlArea, Text rule)
	{
		// With a null rule only invalidate and setEmpty(true) run below.
		final HtmlTextEditorPPM text_editor = HtmlTextEditorPPM.editHTML(htmlArea);

		List<StyleFlags> styles;
		boolean createEmpty = true;
		if (rule != null)
		{
			createEmpty = false;

			String currentText = text_editor.getText();
			// Blank text is replaced by a single space and the area is still flagged as empty.
			if (currentText.trim().isEmpty())
			{
				currentText = " ";
				createEmpty = true;
			}

			text_editor.setText(currentText);

			styles = new ArrayList<StyleFlags>();

			final FontFamily fontFamily = SkiaGraphics.getInstance().getFontManager().getFontFamily(rule.getFont());
			FontStyle.Slant slant = de.brilaro.cewe.resources.designstyle.V2.model.FontStyle.slantFromFontStyle(rule.getFontStyle());

			// Weight and slant pick the typeface; bold and italic are also recorded as style flags
			// below.
			text_editor.setFont(fontFamily.getTypeface(FontWeight.wdyWeightOf(rule.getFontWeight()), slant));

			switch (rule.getFontWeight())
			{
				case BOLD:
					styles.add(StyleFlags.BOLD);
					break;
				default:
					break;
			}

			switch (slant)
			{
				case ITALIC_SLANT:
					styles.add(StyleFlags.ITALIC);
					break;
				default:
					break;
			}

			Color textColor = rule.getFontColor();
			if (textColor == null)
			{
				// Default text colour is opaque black (ARGB alpha 0xFF).
				textColor = new Color(0xFF000000);
			}
			text_editor.setColor(textColor.getColor());

			Color backgroundColor = rule.getBackgroundColor();
			if (backgroundColor == null)
			{
				// Default background is fully transparent (alpha 0).
				backgroundColor = new Color(0x00000000);
			}
			htmlArea.setBackgroundColor(backgroundColor.getColor());

			// Index alignH + alignV * 3 needs both ordinals to be in 0..2; for example, horizontal
			// 1 and vertical 2 give index 7, BOTTOM. JUSTIFY bypasses the table and ignores the
			// vertical alignment.
			int alignV = 0;
			int alignH = 0;

			if (rule.getAlignmentVertical() != null)
			{
				alignV = rule.getAlignmentVertical().ordinal();
			}

			if (rule.getAlignmentHorizontal() != null)
			{
				if (rule.getAlignmentHorizontal() == AlignmentHorizontalEnum.JUSTIFY)
				{
					alignH = -1;
				}
				else
				{
					alignH = rule.getAlignmentHorizontal().ordinal();
				}
			}
			Mode horizontalAlignment = (alignH == -1) ? Mode.JUSTIFY : alignmentMatrix[alignH + alignV * 3];
			text_editor.setAlignment(horizontalAlignment);

			if (rule.getTextDecoration() != null)
			{
				switch (rule.getTextDecoration())
				{
					case UNDERLINE:
						styles.add(StyleFlags.UNDERLINED);
						break;
					default:
						break;
				}
			}

			// Guarded because EnumSet.copyOf rejects an empty collection.
			if (styles != null && !styles.isEmpty())
			{
				text_editor.setTextStyle(EnumSet.copyOf(styles));
			}

			text_editor.setTextSize(rule.getFontSizeDp(), Unit.DIP);

			// For a spine rule the maximum automatic size is 30% of the area height (height 40
			// gives 12); otherwise it is the rule's dp size converted to points.
			if (!rule.getType().equalsIgnoreCase("spine"))
			{
				htmlArea.setMaxAutoTextSize(Scalar.dipToPt(rule.getFontSizeDp()));
			}
			else
			{
				htmlArea.setMaxAutoTextSize(htmlArea.getArea().getHeight() / 10 * 3);
			}
		}

		// Runs for every rule, including a null rule, after all edits have been made.
		text_editor.invalidate();

		htmlArea.setEmpty(createEmpty);
	}

	/**
	 * Only areas that have a border abstraction are touched, and the first Borders entry whose
	 * area type matches this area wins.
	 */
	public static void applyBorderSettings(AreaPropertiesRuntimeData rtdAreaProperties, ProjectDocument model, Area area, Ruleset ruleset, CounterState counterState)
	{
		if (!area.hasAbstraction(AreaBorder.class))
		{
			return;
		}
		final Borders[] bordersStyle = ruleset.getBorders();
		if (bordersStyle == null || bordersStyle.length == 0)
		{
			return;
		}
		Borders currentBorders = null;
		for (Borders b : bordersStyle)
		{
			if (b.getAreaType().getAreaType() == area.getType())
			{
				currentBorders = b;
				break;
			}
		}
		if (currentBorders == null)
		{
			return;
		}
		if (currentBorders.getBorderList() == null || currentBorders.getBorderList().size() == 0)
		{
			return;
		}
		// The counter wraps around the border list, as it does for cliparts.
		int currentIndex = counterState.getCounter(ruleset, currentBorders.getIterate(), currentBorders.getReset(), currentBorders.getOrder(), CounterState.CounterEnum.BORDER_AREA) % currentBorders.getBorderList().size();

		Borders.Border border = currentBorders.getBorderList().get(currentIndex);
		// A width of 0.01 or less clears any border instead of setting one.
		if (border.getWidth() > 0.01f)
		{
			// Settings come from the first template of the color-stroke border type and are then
			// overwritten field by field.
			BorderTemplate template = (BorderTemplate) BorderFactory.createBorder("bordercolorstroke").getTemplates().get(0);
			BorderColorStroke.BorderSettingsColorStroke settings = (BorderColorStroke.BorderSettingsColorStroke) template.modifiableSettings();
			// The ARGB colour is split into channels in 0..1 and alpha is dropped; for example,
			// 0xFF336699 gives red 0.2, green 0.4 and blue 0.6.
			int color = border.getColor().getColor();
			settings.colorBlue().set((float) (color & 0xFF) / 255.0f);
			settings.colorGreen().set((float) ((color >> 8) & 0xFF) / 255.0f);
			settings.colorRed().set((float) ((color >> 16) & 0xFF) / 255.0f);
			settings.width().set(border.getWidth());
			settings.position().set(border.getPosition().getStrokePosition());
			area.getAbstraction(AreaBorder.class).setBorderSettings(settings);
		}
		else
		{
			area.getAbstraction(AreaBorder.class).setBorderSettings(null);
		}
	}

	public static void applyPassepartoutsSettings(AreaPropertiesRuntimeData rtdAreaProperties, CWProjectBook project, Area area, Ruleset ruleset, CounterState counterState) throws ApplicationException, InterruptedException
	{
		final Passepartouts passepartouts = ruleset.getPassepartouts();
		if (passepartouts == null || passepartouts.getPassepartoutsCount() == 0)
			return;

		// An image area without a decoration abstraction cannot take a passepartout and fails with
		// NotYetImplementedException.
		if (!area.hasAbstraction(AreaDecoration.class))
		{
			throw new NotYetImplementedException();
		}

		int index = counterState.getCounter(ruleset, passepartouts.getIterate(), passepartouts.getReset(), passepartouts.getOrder(), CounterState.CounterEnum.PASSPARTOUTS_AREA) % passepartouts.getPassepartoutsCount();

		final AreaDecoration areaDecoration = area.getAbstraction(AreaDecoration.class);
		final DesignElement passepartout = passepartouts.getPassepartout(index);
		DecorationDef decoration;
		try
		{
			// The definition is looked up under the cliparts elements path for this design
			// element; a load failure becomes ApplicationException.
			decoration = DecorationDef.searchInDownloadDirectory(rtdAreaProperties.dsPool, Id.create("cw", "cliparts", "elements", passepartout.getDesignElementId()));
		}
		catch (DecorationDef.LoadException e)
		{
			throw new ApplicationException(e);
		}

		DecorationDef cur = decoration.findByType(DecorationDef.DecorationType.MASK);

		// SVG mask
		if (cur != null)
		{
			Id target;
			try
			{
				// The mask is instantiated with no colour mappings, unlike the clipart overlay
				// below.
				target = SVGUtil.instantiateSVG(rtdAreaProperties.rtdSvg, SVGUtil.SvgType.Mask, passepartouts.getPassepartout(index).getDesignElementId(), new DesignElement.ColorMapping[0], project);
			}
			catch (IOException e)
			{
				throw new ApplicationException(e);
			}
			if (target == null)
			{
				throw new ApplicationException("no mask for " + passepartout.getDesignElementId());
			}

			areaDecoration.setMask(target);
			areaDecoration.setMaskRelativeRect(cur.computeAbsoluteRelativeRect());
			areaDecoration.setMaskRatio(cur.getRatio());

		}
		// The overlay uses the element's colour mappings and also sets the origin rectangle.
		cur = decoration.findByType(DecorationDef.DecorationType.CLIPART);
		if (cur != null)
		{
			Id target;
			try
			{
				target = SVGUtil.instantiateSVG(rtdAreaProperties.rtdSvg, SVGUtil.SvgType.Clipart, passepartouts.getPassepartout(index).getDesignElementId(), passepartouts.getPassepartout(index).getColorMappings(), project);
			}
			catch (IOException e)
			{
				throw new ApplicationException(e);
			}
			if (target == null)
			{
				throw new ApplicationException("no clipart for " + passepartout.getDesignElementId());
			}

			areaDecoration.setOverlay(target);
			areaDecoration.setOriginRelativeRect(cur.computeAbsoluteRelativeRect());
			areaDecoration.setOverlayRatio(cur.getRatio());
		}
		cur = decoration.findByType(DecorationDef.DecorationType.PHOTOAREA);
		if (cur != null)
		{
			// When both exist, the photo-area rectangle replaces the origin rectangle set by the
			// clipart part.
			areaDecoration.setOriginRelativeRect(cur.computeAbsoluteRelativeRect());
		}
		// Runs after all decoration parts are applied.
		UtilEditor.shrinkForDecoration(area);
	}
}
