/*
 * Migration step that reads the project XML in the given transaction, looks up the photobook
 * construction manual by the root's articleId, and copies that manual's double-page bounds for the
 * left and right page bleed onto the matching ungrouped plane elements before saving. Failures
 * from parsing through saving come back as an error result instead of being thrown, and a missing
 * project ends the step with success.
 */
package de.brilaro.cewe.book.migration;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;

import java.util.List;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * Sets the coordinates of the left and right page bleed planes to the bounds given by the construction manual.
 */
public class Migrate_1_2 implements ProjectProcessor<None> {

	private final CWResources mResources;

	public Migrate_1_2(CWResources resources) {
		super();
		mResources = resources;
	}

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction txn) {
		try {
			// A null document means there is nothing to migrate, so the step succeeds without
			// writing.
			final XMLDoc project = XMLDoc.parse(txn);
			if (project == null) {
				// no migration required
				return Result.none();
			}

			// get the page bleed bounds from the construction manual of the article
			XMLElement xmlResource = project.getDocument().getDocumentElement();
			int articleID = xmlResource.getAttributeAsInt("articleId");
			ConstructionManualPhotobook photobook = mResources.getConstructionManualsProvider()
					.getConstructionManualPhotobook(articleID);
			final RectF validCoordinatesLeft = photobook.getPPMManual().getBoundsDoublePage(PlaneType.LeftPageBleed);
			final RectF validCoordinatesRight = photobook.getPPMManual().getBoundsDoublePage(PlaneType.RightPageBleed);

			// The XPath selects only planes without a groupId attribute whose id equals the bleed
			// plane name.
			List<XMLElement> planeLeftCandidates = project.match("//plane[not(@groupId) and @id='" + "LeftPageBleed" + "']");
			List<XMLElement> planeRightCandidates = project.match("//plane[not(@groupId) and @id='" + "RightPageBleed" + "']");
			// Only the first match is updated; an empty match list makes get throw, and the catch
			// below turns that into an error result.
			XMLElement planeLeft = planeLeftCandidates.get(0);
			XMLElement planeRight = planeRightCandidates.get(0);
			planeLeft.setAttribute("left", validCoordinatesLeft.left);
			planeLeft.setAttribute("top", validCoordinatesLeft.top);
			planeLeft.setAttribute("right", validCoordinatesLeft.right);
			planeLeft.setAttribute("bottom", validCoordinatesLeft.bottom);
			planeRight.setAttribute("left", validCoordinatesRight.left);
			planeRight.setAttribute("top", validCoordinatesRight.top);
			planeRight.setAttribute("right", validCoordinatesRight.right);
			planeRight.setAttribute("bottom", validCoordinatesRight.bottom);
			// Saving happens once, after both planes hold all four coordinates.
			project.save(txn);
			return Result.none();
		} catch (Throwable e) {
			return Result.err(DSErr.auto(e));
		}
	}

	@Override
	public JSONObject describe() {
		return new JSONObject();
	}
}
