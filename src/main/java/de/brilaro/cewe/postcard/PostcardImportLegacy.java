/*
 * Migrates a legacy postcard project into the current postcard model; the project is an .mcf file
 * plus a project.xml in the data source root. apply rechecks canHandle and parses both files. It
 * then runs migrate_0_4 on every configuration, runs migrate_4_5 only on versions 3.0 and 4.0, and
 * renames product FPC51 to FPC52. Last, it converts with PostcardMCFv47_to_PPMv1Converter and
 * saves into the project given to the constructor. Both migrations edit the parsed
 * ProductConfiguration in place, so they must run before conversion.
 */
package de.brilaro.cewe.postcard;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.mcfwdyV47.Area;
import de.brilaro.cewe.mcfwdyV47.HtmlTextEditorMCF;
import de.brilaro.cewe.mcfwdyV47.Image;
import de.brilaro.cewe.mcfwdyV47.PageLayer;
import de.brilaro.cewe.mcfwdyV47.ProductConfiguration;
import de.brilaro.cewe.ppm.migration.mcf47.ProjectProcessorLegacy;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.json.JSONObject;
import de.brilaro.html.BlockElement;
import de.brilaro.html.Unit;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

public class PostcardImportLegacy extends ProjectProcessorLegacy {

	/**
	 * Address text sizes in points; only the FPC52 size is applied, which matches the
	 * FPC51-to-FPC52 rename in apply.
	 */
	public static final float POSTCARD_ADDRESS_FIELD_FONT_SIZE_FPC51 = 11f;
	public static final float POSTCARD_ADDRESS_FIELD_FONT_SIZE_FPC52 = 8.25f;


	private CWProjectPostcard mPm;

	public PostcardImportLegacy(CWProjectPostcard pm) {
		super(pm.getCWResources());
		mPm = pm;
	}

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction tx) {
		try {

			// Repeats the full check, which parses both files again, so apply never proceeds on a
			// project that canHandle refuses.
			if (!canHandle(tx)) {
				throw new Exception("Cannot handle project");
			}

			Path mcf = getFirstChildEndsWith(tx, Path.getRoot(), ".mcf");

			Path pxml = getFirstChildEndsWith(tx, Path.getRoot(), "project.xml");

			getProperties(parseLegacyProjectXML(tx, pxml));

			ProductConfiguration conf = parseMCF(tx, mcf);

			migrate_0_4(conf);
			// A null version throws here and ends up as an error result.
			if (conf.getVersion().equals("4.0") || conf.getVersion().equals("3.0")) {
				migrate_4_5(conf);
			}

			if ("FPC51".equals(conf.getProductname())) {
				conf.setProductname("FPC52");
			}

			// Runs after the rename, so the converter looks up the FPC52 article.
			ProjectDocumentPostcard doc = new PostcardMCFv47_to_PPMv1Converter(getCWResources(), mPm).convert(conf);

			mPm.setModel(doc);

			mPm.save(CWProject.SafeKind.Maintenance);
		} catch (Throwable e) {
			return Result.err(DSErr.auto(e));
		}

		return Result.none();
	}

	@Override
	public JSONObject describe() {
		return new JSONObject();
	}

	/**
	 * True only when the root holds an .mcf and a project.xml, the project type is 2, and the MCF
	 * has at least one page layer; any exception is logged and counts as false.
	 */
	public boolean canHandle(DataSourceTransaction tx) {
		try {


			Path mcf = getFirstChildEndsWith(tx, Path.getRoot(), ".mcf");

			if (mcf == null) {
				return false;
			}

			Path pxml = getFirstChildEndsWith(tx, Path.getRoot(), "project.xml");

			if (pxml == null) {
				return false;
			}

			if ((parseLegacyProjectXML(tx, pxml).getProjectType() != 2) /*2 postcard*/) {
				return false;
			}


			ProductConfiguration conf = parseMCF(tx, mcf);

			return conf.getPageLayers().size() > 0;


		} catch (Exception e) {
			mLogger.warn("failed to handle legacy postcard project", e);
			return false;
		}

	}


	/**
	 * A parse error inside the read callback comes back as an error result and is rethrown here as
	 * IOException.
	 */
	private ProductConfiguration parseMCF(DataSourceTransaction tx, Path mcf) throws IOException {
		Result<ProductConfiguration, DSErr> res = DS.read(tx, mcf, (InputStream is) -> {
			try {
				Document doc = XMLHelper.load(is);
				XMLUnmarshaller um = new XMLUnmarshaller();
				ProductConfiguration conf = um
						.unmarshal(doc.getDocumentElement(), ProductConfiguration.class);
				return Result.ok(conf);
			} catch (Throwable e) {
				return Result.err(DSErr.auto(e));
			}
		});

		if (!res.isOk()) {
			throw new IOException(res.getErr().asException());
		}
		return res.get();
	}

	/**
	 * Area types compare case-insensitively; the loop returns at the first image flagged as stamp,
	 * and a configuration with none yields false.
	 */
	private final boolean hasPostCardStamp(ProductConfiguration conf) {


		for (PageLayer pl : conf.getPageLayers()) {
			for (Area area : pl.getAreas()) {
				if ("IMAGEAREA".equalsIgnoreCase(area.getAreaType())) {
					if (area.getImage() != null) {
						if (area.getImage().isStamp()) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}


	private void migrate_4_5(ProductConfiguration conf) {

		// ersetze Arrezzo mit Arezzo; alignmente anpassen

		for (PageLayer pl : conf.getPageLayers()) {
			for (Area area : pl.getAreas()) {

				if ("FREETEXTAREA".equalsIgnoreCase(area.getAreaType())) {
					if (area.getText() != null) {
						String html = area.getText().getHtmlFormattingWithText();
						if (html != null && html.contains("Arrezzo")) {
							html = html.replace("Arrezzo", "Arezzo");
							area.getText().setHtmlFormattingWithText(html);
						}

						HtmlTextEditorMCF editor = new HtmlTextEditorMCF(area);
						// Alignment is reset on every free text area that has text, even when the
						// font name did not occur: LEFT for spine text, TOP_LEFT otherwise.
						if (area.getText().isSpineText()) {
							editor.setAlignment(BlockElement.InlineElementLayouter.Mode.LEFT);
						} else {
							editor.setAlignment(BlockElement.InlineElementLayouter.Mode.TOP_LEFT);
						}
						editor.invalidate();
					}
				}
			}

		}
	}

	/**
	 * Runs only when no stamp exists yet: each address text area is shifted, restyled to 8.25 pt
	 * opaque black Arial, and paired with a new stamp area.
	 */
	private void migrate_0_4(ProductConfiguration conf) throws Exception {



		/*
		If there is already a stamp area, we have a layered postcard; if not, we need to build one up manually.
		 */

		if (!hasPostCardStamp(conf)) {
			for (PageLayer layer : conf.getPageLayers()) {
				for (Area area : layer.getAreas()) {
					if ("FREETEXTAREA".equalsIgnoreCase(area.getAreaType())) {
						if (area.getText() != null) {
							if (area.getText().isAddressText()) {

								// Example: an area at left 300, top 100 ends at left 240, top 126.
								area.setLeft(area.getLeft() - 60d);
								area.setTop(area.getTop() + 26d);
								HtmlTextEditorMCF addressEditor = new HtmlTextEditorMCF(area);
								addressEditor.setTextSize(POSTCARD_ADDRESS_FIELD_FONT_SIZE_FPC52, Unit.POINT);
								// opaque black
								addressEditor.setColor(0xFF000000);
								addressEditor.setFont(SkiaGraphics.getInstance().getFontManager().getFontFamily("Arial")
										.getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT));
								addressEditor.invalidate();

								// Stamp position and size come from the inner stamp rectangle of
								// construction manual 8838, not from the address area.
								RectF r = getCWResources().getConstructionManualsProvider()
										.getConstructionManualDirectPostcard(8838).getAreaStampInner().asRectF();
								Area stampArea = new Area();
								stampArea.setAreaType("IMAGEAREA");
								stampArea.setLeft(r.left);
								stampArea.setTop(r.top);
								stampArea.setWidth(r.width());
								stampArea.setHeight(r.height());
								// One above the address area; its empty image flagged as stamp
								// later makes the converter move it into the stamp user area.
								stampArea.setZposition(area.getZposition() + 1);
								stampArea.setImmutableSize(true);
								stampArea.setImage(new Image());
								stampArea.getImage().setIsStamp(true);

								layer.getAreas().add(stampArea);

								// Leaves the area loop right after adding to the list being
								// iterated, so each layer gets at most one stamp; the outer loop
								// still visits the remaining layers.
								break;
							}
						}
					}

				}
			}
		}
	}
}
