/*
 * Turns a parsed legacy MCF configuration of a direct postcard into a ProjectDocumentPostcard.
 * convert checks the article category. convertAsPostcard then builds a fresh editor document,
 * clears its image side and the non-artwork text areas of the address side, and fills both sides
 * from the two page layers through convertAreas. convertAreas maps each legacy area to an image,
 * stamp, address or HTML area, then sets that side's production background.
 */
package de.brilaro.cewe.postcard;

import de.brilaro.cewe.mcfwdyV47.PageLayer;
import de.brilaro.cewe.mcfwdyV47.ProductConfiguration;
import de.brilaro.cewe.mcfwdyV47.WDYConverter;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.BackgroundRotation;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.io.IOException;

import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class PostcardMCFv47_to_PPMv1Converter extends WDYConverter {

	public PostcardMCFv47_to_PPMv1Converter(CWResources res, CWProject<?> pm) {
		super(res, pm);
	}

	@Override
	public ProjectDocumentPostcard convert(ProductConfiguration mcf) throws
			IllegalArgumentException,
			ProjectDocument.ValidationException,
			EntityNotFoundException,
			IOException {

		int articleId = getCWResources().getArticleProvider().getArticleByType(mcf.getProductname());
		// The article is found by product name, so the importer's FPC51 rename decides which
		// article is checked; any article outside the DirectPostcard category is rejected.
		if (!getCWResources().getArticleProvider().getArticleCategories(articleId)
				.contains(ArticleCategory.DirectPostcard)) {
			throw new IllegalArgumentException("can only convert direct postcard");
		}

		return convertAsPostcard(getCWResources(), mcf);

	}

	private ProjectDocumentPostcard convertAsPostcard(CWResources resources, ProductConfiguration mcf) throws
			EntityNotFoundException,
			ProjectDocument.ValidationException, IOException {

		PostcardEditor editor = PostcardEditor.create(resources, resources.getArticleProvider()
				.getArticleByType(mcf.getProductname()), 1, null);

		// Layer 0 becomes the image side and layer 1 the address side, so exactly two layers are
		// required.
		if (mcf.getPageLayers() == null || mcf.getPageLayers().size() != 2) {
			throw new RuntimeException("mcf is not valid, expected exact 2 pages but got " + mcf.getPageLayers()
					.size());
		}

		editor.getDocument().clearGroup(GroupId.ImageSide);
		// drop the existing user text areas of the address side, but keep the artwork areas
		for (Area a : editor.getDocument().getGroup(GroupId.AddressSide).getSubGroup(SubGroupId.USER())
				.getSortedAreas()) {
			// Artwork areas of the address side template are kept; only the other HTML user areas
			// are dropped before the imported ones are added.
			if (a.getId().startsWith("ARTWORK")) {
				continue;
			}

			if (a.hasAbstraction(AreaHtml.class)) {
				editor.getDocument().removeArea(a.getId());
			}
		}

		convertAreas(editor, GroupId.ImageSide, mcf.getPageLayers().get(0));
		convertAreas(editor, GroupId.AddressSide, mcf.getPageLayers().get(1));


		return editor.getDocument();
	}

	/**
	 * Resolves the id of the bundled raw artwork image by looking it up in the pool.
	 */
	protected Id resolvePostcardAddressSideBackgroundArtwork() {
		return DS.get(getPool(),
				CWResourcesFactory.getRAWResource("artwork_postcard_fpc52.png")).get().get(DTId.class).get();
	}


	protected Id resolvePostcardStampBackground() {
		return DS.get(getPool(),
				CWResourcesFactory.getRAWResource("fpc52_stamp.png")).get().get(DTId.class).get();
	}


	private void convertAreas(PostcardEditor editor, GroupId gid, PageLayer pl) throws ProjectDocument.ValidationException {
		ProjectDocument document = editor.getDocument();
		for (de.brilaro.cewe.mcfwdyV47.Area a : pl.getAreas()) {
			// Matched case-sensitively here, unlike the importer's checks; any other spelling
			// falls through to the unsupported warning.
			if ("IMAGEAREA".equals(a.getAreaType())) {

				// An image area without an image still becomes an empty image area, with the
				// legacy area's properties copied over.
				if (a.getImage() == null) {
					Area a1 = document.addArea(gid, SubGroupId.USER(), AreaType.Image);
					copy(document, a, a1);
					continue;
				}


				if (a.getImage().isSamsungImage()) {
					convertSammsungImage(document, a, gid);
				} else {
					Area imgArea = convertImage(document, a, gid);
					// a stamp image is moved into the fixed stamp user area
					if(a.getImage() != null && a.getImage().isStamp()){
						// The converted stamp area itself is discarded; its image and 3x3 image
						// matrix (nine floats) move to the fixed stamp user area. If the document
						// has no such area, the stamp image is lost.
						editor.getDocument().removeArea(imgArea.getId());

						if (editor.getDocument().hasArea(PostcardEditor.UID_STAMP_USERAREA)) {
							Area userStampArea = editor.getDocument().getArea(PostcardEditor.UID_STAMP_USERAREA);
							userStampArea.getAbstraction(AreaImage.class).setImage(imgArea.getAbstraction(AreaImage.class).getImage());

							float[] matrix = new float[9];
							imgArea.getAbstraction(AreaImage.class).getImageMatrix(matrix);
							userStampArea.getAbstraction(AreaImage.class).setImageMatrix(matrix);
						}

					}
				}

				continue;
			}

			if ("FREETEXTAREA".equals(a.getAreaType())) {
				// The address text is not kept as an area; it is parsed into the editor's address
				// instead.
				if (a.getText().isAddressText()) {
					editor.setAddress(convertTextHtmlToAddress(a));
					continue;
				} else {
					convertTextHtml(document, a, gid);
					continue;
				}
			}
			logger.warn("area unsupported " + a.getAreaType());
		}

		// After all areas, the layer background becomes the side's unrotated production
		// background; a layer without a convertible background only logs a warning.
		AreaProductionBackground gegAreaProductionBackground = createDetachedBackground(document, pl);
		if (gegAreaProductionBackground == null) {
			logger.warn("page " + pl.getPagenr() + " has no convertable background");

		} else {
			editor.setProductionBackground(gid, gegAreaProductionBackground.getBackground(), BackgroundRotation.R0);
		}
	}
}
