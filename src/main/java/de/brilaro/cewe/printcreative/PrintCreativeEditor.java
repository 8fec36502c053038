package de.brilaro.cewe.printcreative;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.skia.Matrix;

import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.printcreative.ConstructionManualPrintCreative;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.collections.ArrayIndexComparator;
import de.brilaro.core.math.Fraction;
import de.brilaro.html.Unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.LoggerFactory;

import std.datasource.abstractions.dao.Id;

/**
 * The following functionality for a given {@link ProjectDocumentCreativePrint} is provided by this class:
 * <ul>
 * <li>retrieves the {@link ConstructionManualPrintCreative} using a {@link CWResources} instance given at creation
 * time and stores them inside a Map</li>
 * <li>creates meta data for new {@link Group} instances and adds them to the instances stored inside the
 * projectdocument</li>
 * <li>adds a default image {@link Area} to each created print</li>
 * <li>can switch between different {@link ConstructionManualPrintCreative} instances</li>
 * <li>removes single printcreatives</li>
 * <li>can move print creatives, which will effect the logical page numbers of all {@link GroupId}s where meta data
 * exists</li>
 * <li>can create new print creatives again by specifying a group id</li>
 * <li>can add print creatives, which will calculate the {@link Plane}s correctly</li>
 * <li>retrieves possible heights/articles from a given {@link CWResources} </li>
 * <li>resizes single page plane to a given width</li>
 * <li>provides a map which maps {@link GroupId}s to the necessary {@link ConstructionManualPrintCreative}s</li>
 * <li>retrieves the count of contained print creatives</li>
 * <li>can change the print creatives quantity</li>
 * <li>retrieves articleIDs</li>
 *
 *
 * </ul>
 */
public class PrintCreativeEditor implements Iterable<Group>, ModelEditor<ProjectDocumentCreativePrint> {
	
	/**
	 * prefix of the area ids of production backgrounds
	 */
	private static final String PREFIX_PRODUCTION_BACKGROUND = "page_production_background_";
	
	/**
	 * article ids in the order in which they are preferred as default format
	 */
	private static Integer[] DEFAULT_ARTICLES_PRIORITY = new Integer[] { 7154, 7158, 7152, 7156, 7153, 7157, 7155, 7159 };
	
	/**
	 * the stored {@link ProjectDocumentCreativePrint} printmeta information
	 */
	private ProjectDocumentCreativePrint ppm;
	
	/**
	 * stores the {@link ConstructionManualPrintCreative}
	 */
	private Map<GroupId, ConstructionManualPrintCreative> prodParams;
	
	/**
	 * is used to retrieve the construction manuals and articles
	 */
	private CWResources resources;
	
	/**
	 * creates a new {@link PrintCreativeEditor}
	 *
	 * @param cwResources given resources which are needed to retrieve the prodParams
	 */
	private PrintCreativeEditor(CWResources cwResources) throws PrintCreativeEditorException {
		
		this.resources = cwResources;
	}
	
	
	/**
	 * sets the {@link ProjectDocumentCreativePrint} - and retrieves all prodParams given of all Groups of the projectdocument
	 */
	public void invalidate(ProjectDocumentCreativePrint printPPM) throws PrintCreativeEditorException {
		
		// Every page's article id must resolve to a construction manual; one failed lookup aborts
		// the whole call with PrintCreativeEditorException.
		List<PrintCreativeMeta> printMetas = printPPM.pages;
		Map<GroupId, ConstructionManualPrintCreative> articleMapping = new HashMap<GroupId, ConstructionManualPrintCreative>();
		
		// build mapping
		for (PrintCreativeMeta printCreativeMeta : printMetas) {
			try {
				articleMapping.put(printCreativeMeta.getGroupId(), resources.getConstructionManualsProvider().getConstructionManualsPrintCreative(printCreativeMeta.getArticleId()));
			} catch (EntityNotFoundException e) {
				throw new PrintCreativeEditorException(e);
			}
			
		}
		// The fields are assigned only after every lookup has succeeded, so a failed invalidate
		// leaves the editor on its previous document and mapping.
		this.ppm = printPPM;
		this.prodParams = articleMapping;
	}
	
	
	/**
	 * in some cases the prodParams are already calculated somewhere else - so there's no need to calculate them again
	 *
	 * @param printPPM
	 * @param calculatedProdParams
	 * @throws PrintCreativeEditorException
	 */
	public void invalidate(ProjectDocumentCreativePrint printPPM, Map<GroupId, ConstructionManualPrintCreative> calculatedProdParams) throws PrintCreativeEditorException {
		
		// The map is stored as given, not copied, so later edits here change the caller's map too.
		this.ppm = printPPM;
		this.prodParams = calculatedProdParams;
	}
	
	
	/**
	 * open an existing container
	 *
	 * @param ppm
	 * @param resources
	 * @return
	 * @throws PrintCreativeEditorException
	 */
	public static PrintCreativeEditor edit(CWResources resources, ProjectDocumentCreativePrint ppm) throws PrintCreativeEditorException {
		
		PrintCreativeEditor editor = new PrintCreativeEditor(resources);
		editor.invalidate(ppm);
		return editor;
	}
	
	/**
	 * create a new (empty) print creative container
	 *
	 * @param resources
	 * @return
	 * @throws PrintCreativeEditorException
	 */
	public static PrintCreativeEditor create(CWResources resources) throws PrintCreativeEditorException {
		
		int defaultSize;
		
		// Only resources that offer the PrintCreative category can host a new container; otherwise
		// this throws IllegalArgumentException, not PrintCreativeEditorException.
		if (!resources.getArticleProvider().getArticleCategories().contains(ArticleCategory.PrintCreative)) {
			throw new IllegalArgumentException("can only create print creative");
		}
		
		Map<GroupId, ConstructionManualPrintCreative> prodParams = new HashMap<GroupId, ConstructionManualPrintCreative>();
		
		try {
			// The default article is chosen among the preferred premium print creative articles
			// that carry a print height category.
			defaultSize = getDefaultSize(resources);
			
			prodParams.put(GroupId.Page0, resources.getConstructionManualsProvider().getConstructionManualsPrintCreative(defaultSize));
		} catch (EntityNotFoundException e) {
			throw new PrintCreativeEditorException(e);
		}
		
		// The article id and version must be set on Page0 before initEmpty runs, because initEmpty
		// reads the construction manual from prodParams for Page0.
		ProjectDocumentCreativePrint ppm = ProjectDocumentCreativePrint.createEmpty();
		ppm.setVersionModel(1);
		ppm.setArticleId(GroupId.Page0, defaultSize);
		ppm.setVersionSpecification(prodParams.get(GroupId.Page0).getVersion());
		
		try {
			PrintCreativeEditor editor = new PrintCreativeEditor(resources);
			editor.invalidate(ppm, prodParams);
			editor.initEmpty();
			return editor;
		} catch (Exception e) {
			throw new PrintCreativeEditorException(e);
		}
	}
	
	
	private static int getDefaultSize(CWResources resources) {
		
		return getDefaultSelectedFormat(getHeightCategories(resources));
	}
	
	
	/**
	 * gets the default selected format of the projectdocument
	 *
	 * @return
	 */
	protected static Integer getDefaultSelectedFormat(Map<Integer, ArticleCategory> map) {
		
		// Candidates are ordered by their position in DEFAULT_ARTICLES_PRIORITY, and the first one
		// wins. For example, if only 7158 and 7156 are offered, 7158 is returned because it comes
		// earlier in the array.
		List<Integer> list = new ArrayList<Integer>(map.keySet());
		ArrayIndexComparator<Integer> artComparator = ArrayIndexComparator.of(DEFAULT_ARTICLES_PRIORITY);
		java.util.Collections.sort(list, artComparator);
		
		if (!list.isEmpty()) {
			return list.get(0);
		}
		// With no candidate at all, the top priority id is returned even though the resources may
		// not offer it.
		return DEFAULT_ARTICLES_PRIORITY[0];
	}
	
	
	/**
	 * creates empty content
	 */
	private void initEmpty() throws EntityNotFoundException, IOException {
		
		// The page gets every SubGroupId before any area is added, because addDefaultImage puts
		// its area into the USER subgroup.
		ppm.addGroup(GroupId.Page0);
		for (SubGroupId subgroup : SubGroupId.values()) {
			ppm.addSubGroup(GroupId.Page0, subgroup);
		}
		ConstructionManualPrintCreative constructionManual = prodParams.get(GroupId.Page0);
		
		// TODO this always takes the middle entry of the fractions list, it would be better to store the desired width (same translation below!!)
		List<Fraction> fractions = constructionManual.getEditor().getRatios().getFractions();
		// Width is minWidth times the middle ratio fraction, and a null list means a factor of 1.
		// The middle index is size / 2: with 3 fractions it takes index 1, with 4 it takes index
		// 2. An empty but non-null list would fail here.
		float ratio = 1;
		if (fractions != null) {
			ratio = fractions.get(fractions.size() / 2).floatValue();
		}
		
		
		// All page measures are taken in tenths of a millimetre, the unit every plane of the
		// document uses.
		float pageWidth = (float) constructionManual.getProduction().getPage().getMinWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue() * ratio;
		float pageHeight = (float) constructionManual.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageBleedMarginH = (float) constructionManual.getProduction().getPage().getBleedMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageBleedMarginV = (float) constructionManual.getProduction().getPage().getBleedMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		
		float pageSafeMarginH = (float) constructionManual.getProduction().getPage().getSafeMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageSafeMarginV = (float) constructionManual.getProduction().getPage().getSafeMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		
		// The cut plane starts at the origin. The bleed plane extends outward by the bleed
		// margins, and the safe plane is inset by the safe margins. For example, with width 1000,
		// height 1500, bleed 30 and safe 50, bleed is (-30,-30,1030,1530) and safe is
		// (50,50,950,1450).
		ppm.putPlane(GroupId.Page0, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, pageWidth, pageHeight)));
		ppm.putPlane(GroupId.Page0, PlaneType.SinglePageBleed, new Plane(new RectF(-pageBleedMarginH, -pageBleedMarginV, pageWidth + pageBleedMarginH, pageHeight + pageBleedMarginV)));
		ppm.putPlane(GroupId.Page0, PlaneType.SinglePageSafe, new Plane(new RectF(pageSafeMarginH, pageSafeMarginV, pageWidth - pageSafeMarginH, pageHeight - pageSafeMarginV)));
		
		// The default image is added last because it copies the bleed plane bounds, which must
		// already exist.
		addDefaultImage(GroupId.Page0);
	}
	
	public RectF getSafeRectForLayout(GroupId id) {
		
		getRight(id);
		getBottom(id);
		
		ConstructionManualPrintCreative constructionManual = prodParams.get(id);
		// This safe rect is built from minWidth without the ratio factor, so it can differ from
		// the stored SinglePageSafe plane of a widened page.
		float pageWidth = (float) constructionManual.getProduction().getPage().getMinWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageHeight = (float) constructionManual.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageSafeMarginH = (float) constructionManual.getProduction().getPage().getSafeMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageSafeMarginV = (float) constructionManual.getProduction().getPage().getSafeMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		return new RectF(pageSafeMarginH, pageSafeMarginV, pageWidth - pageSafeMarginH, pageHeight - pageSafeMarginV);
	}
	
	public RectF getBleedRectForLayout(GroupId id) {
		
		getRight(id);
		getBottom(id);
		
		ConstructionManualPrintCreative constructionManual = prodParams.get(id);
		// This bleed rect is built from minWidth without the ratio factor, so it can differ from
		// the stored SinglePageBleed plane of a widened page.
		float pageWidth = (float) constructionManual.getProduction().getPage().getMinWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageHeight = (float) constructionManual.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageBleedMarginH = (float) constructionManual.getProduction().getPage().getBleedMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageBleedMarginV = (float) constructionManual.getProduction().getPage().getBleedMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		
		return new RectF(-(pageBleedMarginH), -(pageBleedMarginV), pageWidth + (pageBleedMarginH), pageHeight + (pageBleedMarginV));
	}
	
	
	/**
	 * removes a Print from the ppm if it is at the end of the list, or shifts the other documents
	 *
	 * @param id
	 */
	public synchronized void removePrint(final GroupId id) {
		
		// The last remaining print is never removed. It is rebuilt as an empty page under the same
		// id and article, so the document always keeps at least one group.
		if (getGroupCount() == 1) {
			// replacing only entry
			int articleId = ppm.getArticleId(id);
			ppm.removeGroup(id, true);
			ppm.setArticleId(id, articleId);
			try {
				prodParams.put(id, resources.getConstructionManualsProvider().getConstructionManualsPrintCreative(articleId));
				initEmpty();
			} catch (Exception e) {
				throw new PrintCreativeEditorException("failed to init empty first print", e);
			}
			
		} else if (getGroupCount() > 0) {
			// the last one can simply be removed
			if (id == getLastGroupId()) {
				ppm.removeGroup(id, true);
				prodParams.remove(id);
			} else {
				// The ids are captured before removal, so indexOf still finds the removed id and
				// every later page can be shifted down by one. For example, removing page 1 from
				// pages 0..3 renumbers 2 to 1 and then 3 to 2.
				List<GroupId> ids = getGroupIDs();
				ppm.removeGroup(id, true);
				prodParams.remove(id);
				// The loop runs in ascending order, so each target id has already been vacated by
				// the previous step or by the removal.
				for (int i = ids.indexOf(id) + 1; i < ids.size(); i++) {
					GroupId groupId = ids.get(i);
					GroupId newId = GroupId.getSinglePage(groupId.getLogicalPageNumber() - 1);
					ppm.changeGroupId(groupId, newId);
					prodParams.put(newId, prodParams.get(groupId));
					prodParams.remove(groupId);
				}
				
			}
		}
	}
	
	/**
	 * moves a group from one GroupID to another, respecting the remaining groups
	 *
	 * @param source the group id to move
	 * @param target the target group id
	 */
	public synchronized void movePrint(final GroupId source, final GroupId target) {
		
		if (source == target) {
			return;
		}
		
		// The id order is captured before any renumbering, so the indexes of source and target
		// refer to the original layout.
		List<GroupId> ids = getGroupIDs();
		
		// Source is parked on TemporaryPage so its id is free for the shifted neighbour, and
		// target is free at the end.
		GroupId temp = GroupId.TemporaryPage;
		ppm.changeGroupId(source, temp);
		prodParams.put(temp, prodParams.get(source));
		prodParams.remove(source);
		
		// When moving forward, the pages after source up to and including target move down by one.
		// For example, moving 1 to 3 in pages 0..4 gives 2 to 1, 3 to 2, then temp to 3.
		if (target.getLogicalPageNumber() > source.getLogicalPageNumber()) {
			for (int z = ids.indexOf(source) + 1; z <= ids.indexOf(target); z++) {
				GroupId groupId = ids.get(z);
				GroupId newId = GroupId.getSinglePage(groupId.getLogicalPageNumber() - 1);
				ppm.changeGroupId(groupId, newId);
				prodParams.put(newId, prodParams.get(groupId));
				prodParams.remove(groupId);
			}
		} else if (target.getLogicalPageNumber() < source.getLogicalPageNumber()) {
			// When moving backward, the pages from just before source down to target move up by
			// one, iterating downward so each new id is already vacated.
			for (int z = ids.indexOf(source) - 1; z >= ids.indexOf(target); z--) {
				GroupId groupId = ids.get(z);
				GroupId newId = GroupId.getSinglePage(groupId.getLogicalPageNumber() + 1);
				ppm.changeGroupId(groupId, newId);
				prodParams.put(newId, prodParams.get(groupId));
				prodParams.remove(groupId);
			}
		}
		// Only now is target guaranteed to be unoccupied.
		ppm.changeGroupId(temp, target);
		prodParams.put(target, prodParams.get(temp));
		prodParams.remove(temp);
	}
	
	
	public int getGroupCount() {
		
		return ppm.getGroups().size();
	}
	
	
	/**
	 * changes the print quantity
	 */
	public void changePrintQuantity(GroupId id, int quantity) {
		
		PrintCreativeMeta printMeta = ppm.getPrintMeta(id);
		
		// A missing meta is reported as PrintCreativeEditorException rather than ignored.
		if (printMeta != null) {
			printMeta.setQuantity(quantity);
		} else {
			throw new PrintCreativeEditorException("there is no meta definition for " + id);
		}
	}
	
	/**
	 * this will change the articleID for this document - it will adjust the plane of each print creative and rescale
	 * the stored page areas depending on the old size
	 *
	 * @param id
	 * @param articleId
	 */
	public void setArticleId(GroupId id, int articleId) {
		
		// The current width-to-height ratio is captured before prodParams is replaced. The new
		// width is the new minWidth times this ratio, so the page keeps its aspect ratio. For
		// example, 1500/1000 with a new minWidth of 800 gives a width of 1200.
		float ratio = getRight(id) / getBottom(id);
		ConstructionManualPrintCreative oldCom = prodParams.get(id);
		float oldHeight = (float) oldCom.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		ConstructionManualPrintCreative com;
		
		/*
		 * we don't need to set the article id if the article id is the same!!
		 */
		if (this.ppm.getArticleId(id) == articleId) {
			return;
		}
		
		try {
			// Both prodParams and the article id are switched before the planes are rebuilt from
			// the new manual. A failed lookup throws before any plane changes.
			com = resources.getConstructionManualsProvider().getConstructionManualsPrintCreative(articleId);
			prodParams.put(id, com);
			this.ppm.setArticleId(id, articleId);
		} catch (Exception e) {
			throw new PrintCreativeEditorException("failed to changed article id for " + id + " to " + articleId);
		}
		
		
		com.getEditor().getRatios().getFractions();
		float pageWidth = (float) com.getProduction().getPage().getMinWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue() * ratio;
		float pageHeight = (float) com.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageBleedMarginH = (float) com.getProduction().getPage().getBleedMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageBleedMarginV = (float) com.getProduction().getPage().getBleedMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		
		float pageSafeMarginH = (float) com.getProduction().getPage().getSafeMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageSafeMarginV = (float) com.getProduction().getPage().getSafeMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		
		ppm.putPlane(id, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, pageWidth, pageHeight)));
		ppm.putPlane(id, PlaneType.SinglePageBleed, new Plane(new RectF(-pageBleedMarginH, -pageBleedMarginV, pageWidth + pageBleedMarginH, pageHeight + pageBleedMarginV)));
		ppm.putPlane(id, PlaneType.SinglePageSafe, new Plane(new RectF(pageSafeMarginH, pageSafeMarginV, pageWidth - pageSafeMarginH, pageHeight - pageSafeMarginV)));
		
		
		
		/*
		 * rescale the areas, images and texts
		 */
		float scaleFactor = pageHeight / oldHeight;
		
		Group group = this.ppm.getGroup(id);
		
		for (Area area : group.getSortedAreas()) {
			RectF rect = new RectF();
			area.get(rect);
			area.setTop(rect.top * scaleFactor);
			area.setHeight(rect.height() * scaleFactor);
			area.setLeft(rect.left * scaleFactor);
			area.setWidth(rect.width() * scaleFactor);
			
			if (area.hasAbstraction(AreaImage.class)) {
				AreaImage areaImage = area.getAbstraction(AreaImage.class);
				float[] imageMatrix = new float[9];
				areaImage.getImageMatrix(imageMatrix);
				Matrix matrix = new Matrix(imageMatrix);
				// postScale scales the image placement by the same factor as its area, so the
				// visible crop stays the same.
				matrix.postScale(scaleFactor, scaleFactor);
				matrix.getValues(imageMatrix);
				areaImage.setImageMatrix(imageMatrix);
			}
			
			// setting new size
			if (area.hasAbstraction(AreaHtml.class)) {
				HtmlTextEditorPPM htmlEditor = HtmlTextEditorPPM.editHTML(area.getAbstraction(AreaHtml.class));
				List<Float> list = htmlEditor.getSizes(Unit.POINT);
				// Only the first point size found is scaled, and the result is set as the text
				// size of the whole HTML content. Mixed sizes collapse to one size.
				if (list.size() > 0) {
					float size = list.get(0);
					htmlEditor.setTextSize(size * scaleFactor, Unit.POINT);
					htmlEditor.invalidate();
				}
			}
		}
		// The background is rebuilt last because it copies the new bleed plane.
		updateProductionBackground(id);
	}
	
	/**
	 * gets the article id of the current document
	 *
	 * @param id
	 * @return
	 */
	public int getArticleId(GroupId id) {
		
		return ppm.getArticleId(id);
	}
	
	/**
	 * get the quantities of a given set of ArticleCategories
	 *
	 * @return
	 */
	public Map<ArticleCategory, Integer> getArticleQuantites() {
		
		Map<ArticleCategory, Integer> map = new LinkedHashMap<ArticleCategory, Integer>();
		Map<Integer, ArticleCategory> categories = getHeightCategories();
		
		// The LinkedHashMap keeps the category order of getHeightCategories.
		for (ArticleCategory cat : categories.values()) {
			int quantity = getArticleQuantity(cat);
			map.put(cat, quantity);
		}
		return map;
	}
	
	/**
	 * get quantities
	 *
	 * @param cat
	 * @return
	 */
	private int getArticleQuantity(ArticleCategory cat) {
		
		int quantity = 0;
		// A print counts toward a category only if its article is among that category's preferred
		// premium articles. Quantities of all matching pages are summed, and a category with no
		// match yields 0.
		List<Integer> idsOfCategory = resources.getArticleProvider().getPreferredArticles(ArticleCategory.QualityPremium, cat);
		
		for (Integer id : idsOfCategory) {
			for (Group group : ppm.getGroups()) {
				
				PrintCreativeMeta printMeta = ppm.getPrintMeta(group.getId());
				// Every group is expected to have print meta here; a missing one would throw
				// NullPointerException.
				if (printMeta.getArticleId() == id) {
					quantity = quantity + printMeta.getQuantity();
				}
			}
		}
		return quantity;
		
	}
	
	/**
	 * returns the amount of prints
	 *
	 * @param id
	 * @return
	 */
	public int getPrintQuantity(GroupId id) {
		
		PrintCreativeMeta printMeta = ppm.getPrintMeta(id);
		if (printMeta != null) {
			return printMeta.getQuantity();
		} else {
			throw new PrintCreativeEditorException("there is no meta definition for " + id);
		}
	}
	
	/**
	 * adds another print behind the given one
	 *
	 * @param id
	 * @param withDefaultImage adds a default image to the new print
	 * @return
	 */
	public GroupId addPrint(GroupId id, boolean withDefaultImage) {
		
		int articleId = getArticleId(id);
		List<ArticleCategory> articleIdCategories;
		try {
			articleIdCategories = resources.getArticleProvider().getArticleCategories(articleId);
		} catch (EntityNotFoundException e) {
			throw new PrintCreativeEditorException(e);
		}
		// The article of the page the new print is added behind must itself be a print creative.
		if (!articleIdCategories.contains(ArticleCategory.PrintCreative)) {
			throw new IllegalArgumentException("can only create print creative");
		}
		
		// Later pages are shifted up by one, from last to first, so each new id is free before it
		// is written. For example, adding behind page 1 of pages 0..3 moves 3 to 4, then 2 to 3,
		// and page 2 becomes the new print.
		if (getLastGroupId() != id) {
			List<GroupId> ids = getGroupIDs();
			for (int i = ids.size() - 1; i > ids.indexOf(id); i--) {
				GroupId groupId = ids.get(i);
				GroupId newId = GroupId.getSinglePage(groupId.getLogicalPageNumber() + 1);
				// The old prodParams key is left in place. It is overwritten by the next step or,
				// for the slot right after id, by the new print at printId.
				this.prodParams.remove(newId);
				ppm.changeGroupId(groupId, newId);
				this.prodParams.put(newId, prodParams.get(groupId));
			}
		}
		
		
		// The new print always sits directly behind id and inherits its article.
		GroupId printId = GroupId.getSinglePage(id.getLogicalPageNumber() + 1);
		ppm.addGroup(printId);
		for (SubGroupId subgroup : SubGroupId.values()) {
			ppm.addSubGroup(printId, subgroup);
		}
		
		ConstructionManualPrintCreative constructionManual;
		
		try {
			constructionManual = resources.getConstructionManualsProvider().getConstructionManualsPrintCreative(articleId);
			prodParams.put(printId, constructionManual);
			ppm.setArticleId(printId, articleId);
		} catch (Exception e) {
			throw new PrintCreativeEditorException("failed add print for " + articleId, e);
		}
		
		// TODO this always takes the middle entry of the fractions list, it would be better to store the desired width (same translation above!!)
		List<Fraction> fractions = constructionManual.getEditor().getRatios().getFractions();
		float ratio = 1;
		if (fractions != null) {
			ratio = fractions.get(fractions.size() / 2).floatValue();
		}
		
		float pageWidth = (float) constructionManual.getProduction().getPage().getMinWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue() * ratio;
		float pageHeight = (float) constructionManual.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageBleedMarginH = (float) constructionManual.getProduction().getPage().getBleedMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		
		float pageBleedMarginV = (float) constructionManual.getProduction().getPage().getBleedMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		
		float pageSafeMarginH = (float) constructionManual.getProduction().getPage().getSafeMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		
		float pageSafeMarginV = (float) constructionManual.getProduction().getPage().getSafeMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		
		
		ppm.putPlane(printId, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, pageWidth, pageHeight)));
		ppm.putPlane(printId, PlaneType.SinglePageBleed, new Plane(new RectF(-pageBleedMarginH, -pageBleedMarginV, pageWidth + pageBleedMarginH, pageHeight + pageBleedMarginV)));
		ppm.putPlane(printId, PlaneType.SinglePageSafe, new Plane(new RectF(pageSafeMarginH, pageSafeMarginV, pageWidth - pageSafeMarginH, pageHeight - pageSafeMarginV)));
		
		// Without the default image the page has planes but no areas.
		if (withDefaultImage) {
			addDefaultImage(printId);
		}
		
		return printId;
	}
	
	/**
	 * adds a print to the last position of the document
	 *
	 * @param articleId
	 */
	public GroupId addPrint(int articleId) {
		
		List<ArticleCategory> articleIdCategories;
		try {
			articleIdCategories = resources.getArticleProvider().getArticleCategories(articleId);
		} catch (EntityNotFoundException e) {
			throw new PrintCreativeEditorException(e);
		}
		if (!articleIdCategories.contains(ArticleCategory.PrintCreative)) {
			throw new IllegalArgumentException("can only create print creative");
		}
		
		// The id equals the current group count, so this appends only if pages are numbered 0..n-1
		// without gaps.
		GroupId printId = GroupId.getSinglePage(ppm.getGroups().size());
		ppm.addGroup(printId);
		for (SubGroupId subgroup : SubGroupId.values()) {
			ppm.addSubGroup(printId, subgroup);
		}
		ConstructionManualPrintCreative constructionManual;
		
		try {
			constructionManual = resources.getConstructionManualsProvider().getConstructionManualsPrintCreative(articleId);
			prodParams.put(printId, constructionManual);
			ppm.setArticleId(printId, articleId);
		} catch (Exception e) {
			throw new PrintCreativeEditorException("failed add print for " + articleId, e);
		}
		
		// TODO this always takes the middle entry of the fractions list, it would be better to store the desired width (same translation above!!)
		List<Fraction> fractions = constructionManual.getEditor().getRatios().getFractions();
		float ratio = 1;
		if (fractions != null) {
			ratio = fractions.get(fractions.size() / 2).floatValue();
		}
		
		float pageWidth = (float) constructionManual.getProduction().getPage().getMinWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue() * ratio;
		float pageHeight = (float) constructionManual.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageBleedMarginH = (float) constructionManual.getProduction().getPage().getBleedMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		
		
		float pageBleedMarginV = (float) constructionManual.getProduction().getPage().getBleedMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		
		float pageSafeMarginH = (float) constructionManual.getProduction().getPage().getSafeMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		
		float pageSafeMarginV = (float) constructionManual.getProduction().getPage().getSafeMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		ppm.putPlane(printId, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, pageWidth, pageHeight)));
		ppm.putPlane(printId, PlaneType.SinglePageBleed, new Plane(new RectF(-pageBleedMarginH, -pageBleedMarginV, pageWidth + pageBleedMarginH, pageHeight + pageBleedMarginV)));
		ppm.putPlane(printId, PlaneType.SinglePageSafe, new Plane(new RectF(pageSafeMarginH, pageSafeMarginV, (pageWidth - pageSafeMarginH), (pageHeight - pageSafeMarginV))));
		
		// Unlike the other overload, this always adds a default image.
		addDefaultImage(printId);
		return printId;
	}
	
	/**
	 * retrieves all possible heights
	 *
	 * @return
	 */
	public List<Scalar<Scalar.UnitLength>> getHeights() {
		
		List<Scalar<Scalar.UnitLength>> heightList = new ArrayList<Scalar<Scalar.UnitLength>>();
		try {
			// Heights are returned in the provider's preferred article order, one per article, so
			// duplicate heights may occur.
			for (Integer articleId : resources.getArticleProvider().getPreferredArticles(ArticleCategory.QualityPremium, ArticleCategory.PrintCreative)) {
				ConstructionManualPrintCreative constructionManual = resources.getConstructionManualsProvider().getConstructionManualsPrintCreative(articleId);
				heightList.add(constructionManual.getProduction().getPage().getHeight());
			}
		} catch (EntityNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return heightList;
	}
	
	private static Map<Integer, ArticleCategory> getHeightCategories(CWResources resources) {
		
		Map<Integer, ArticleCategory> map = new LinkedHashMap<Integer, ArticleCategory>();
		try {
			// The LinkedHashMap keeps the preferred article order, which getDefaultSelectedFormat
			// then reorders. Articles without a print height category are left out. If an article
			// has several height categories, the last one wins.
			for (Integer articleId : resources.getArticleProvider().getPreferredArticles(ArticleCategory.QualityPremium, ArticleCategory.PrintCreative)) {
				List<ArticleCategory> articleCategories;
				
				articleCategories = resources.getArticleProvider().getArticleCategories(articleId);
				
				for (ArticleCategory category : articleCategories) {
					if (ArticleCategory.isPrintHeight(category)) {
						map.put(articleId, category);
					}
				}
			}
		} catch (EntityNotFoundException e) {
			throw new IllegalStateException(e);
		}
		
		
		return map;
	}
	
	public Map<Integer, ArticleCategory> getHeightCategories() {
		
		return getHeightCategories(resources);
	}
	
	public List<Integer> getArticles() {
		
		return resources.getArticleProvider().getPreferredArticles(ArticleCategory.QualityPremium, ArticleCategory.PrintCreative);
	}
	
	/**
	 * sets a new right for a given page
	 *
	 * @param id
	 * @param right
	 * @param updateAreas defines if the abstractions should be resized as well
	 */
	public void setNewRight(GroupId id, float right, boolean updateAreas) throws PrintCreativeEditorException {
		
		// The old right is read before the planes change, so the difference below is measured
		// against the previous width.
		float oldRight = getRight(id);
		setNewRight(id, right);
		
		if (updateAreas) {
			Group group = ppm.getGroup(id);
			// Get the areas in the correct order from top to bottom
			float difference = right - oldRight;
			// Every area gains the same absolute width delta; positions and heights are unchanged.
			for (Area area : group.getSortedAreas()) {
				// resize the area
				area.setWidth(area.getWidth() + difference);
				
			}
		}
	}
	
	
	/**
	 * set the right of the given template and adjusts the cut, bleed and safe planes
	 *
	 * @param groupId
	 * @param newWidth
	 */
	public void setNewRight(GroupId groupId, float newWidth) throws PrintCreativeEditorException {
		
		ConstructionManualPrintCreative com = prodParams.get(groupId);
		if (com != null) {
			// Widths outside [minWidth, maxWidth] in tenths of a millimetre are rejected. Both
			// bounds are inclusive.
			if (!(newWidth < com.getProduction().getPage().getMinWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue() || newWidth > com.getProduction().getPage().getMaxWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue())) {
				// get and change the area
				float bleedMarginHorizontal = (float) com.getProduction().getPage().getBleedMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
				float safeMarginHorizontal = (float) com.getProduction().getPage().getSafeMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
				
				
				// Only the right edges move. Left, top and bottom of each plane keep their values.
				RectF bleedRect = ppm.getPlaneBounds(groupId, PlaneType.SinglePageCut);
				bleedRect.right = newWidth;
				ppm.putPlane(groupId, PlaneType.SinglePageCut, new Plane(bleedRect));
				
				bleedRect = ppm.getPlaneBounds(groupId, PlaneType.SinglePageBleed);
				// Bleed extends past the cut by the bleed margin, and safe stays inside it by the
				// safe margin.
				bleedRect.right = newWidth + bleedMarginHorizontal;
				ppm.putPlane(groupId, PlaneType.SinglePageBleed, new Plane(bleedRect));
				
				bleedRect = ppm.getPlaneBounds(groupId, PlaneType.SinglePageSafe);
				bleedRect.right = newWidth - safeMarginHorizontal;
				ppm.putPlane(groupId, PlaneType.SinglePageSafe, new Plane(bleedRect));
				// The background is refreshed because it copies the bleed plane, whose right edge
				// just moved.
				updateProductionBackground(groupId);
			} else {
				throw new PrintCreativeEditorException("new width (" + newWidth + ") is not in between " + com.getProduction().getPage().getMinWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter) + " and " + com.getProduction().getPage().getMaxWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter));
			}
		} else {
			throw new PrintCreativeEditorException("no prodparams defined for " + groupId + " this is not expected");
			
		}
	}
	
	/**
	 * gets the right(=width) of a given page
	 *
	 * @param template
	 * @return
	 */
	public float getRight(GroupId template) {
		
		// Because the cut plane starts at 0, its right edge equals the page width.
		return ppm.getPlaneBounds(template, PlaneType.SinglePageCut).right;
	}
	
	/**
	 * gets the bottom(=height) of a given page
	 *
	 * @param template
	 * @return
	 */
	public float getBottom(GroupId template) {
		
		// Because the cut plane starts at 0, its bottom edge equals the page height.
		return ppm.getPlaneBounds(template, PlaneType.SinglePageCut).bottom;
	}
	
	/**
	 * gets all available fractions for the current template
	 *
	 * @param template
	 * @return
	 */
	public List<Fraction> getFractions(GroupId template) {
		
		return prodParams.get(template).getEditor().getRatios().getFractions();
	}
	
	/**
	 * adds a default image
	 *
	 * @param id
	 */
	private void addDefaultImage(GroupId id) {
		
		// The default image covers the full bleed plane of the page.
		ppm.addArea(id, SubGroupId.USER(), AreaType.Image).set(ppm.getPlaneBounds(id, PlaneType.SinglePageBleed));
	}
	
	/**
	 * replace the production background
	 *
	 * @param resId   the id of the background resource, null removes the background
	 * @param groupId the template
	 * @return
	 */
	public List<String> setProductionBackground(Id resId, GroupId groupId) {
		
		String id = null;
		
		Group group = ppm.getGroup(groupId);
		// Every existing production background is removed. The id of the last one removed is kept
		// for reuse, so references to the background area id stay valid.
		for (Area area : group.getSortedAreas()) {
			if (area.hasAbstraction(AreaProductionBackground.class)) {
				ppm.removeArea(area.getId());
				// remember the id that was removed, re-use this id
				id = area.getId();
			}
		}
		
		// if the background resource is null, its removed - and thats all!
		if (resId == null) {
			// On removal the returned list is empty; otherwise it holds the single id of the new
			// area.
			return new ArrayList<String>(0);
		}
		
		if (id == null) {
			// A fresh id is made only when no background existed before.
			id = PREFIX_PRODUCTION_BACKGROUND + UUID.randomUUID().toString();
		}
		
		Area area = ppm.addArea(groupId, SubGroupId.BACKGROUND(), id, AreaType.ProductionBackground);
		AreaProductionBackground areaProductionBackgroundModel = area.getAbstraction(AreaProductionBackground.class);
		areaProductionBackgroundModel.setBackground(resId);
		areaProductionBackgroundModel.setAlignment(BackgroundAlignment.CENTER2);
		// The background area is sized to the current bleed plane, so it has to be recreated
		// whenever the planes change.
		areaProductionBackgroundModel.getArea().set(ppm.getPlaneBounds(groupId, PlaneType.SinglePageBleed));
		
		ArrayList<String> list = new ArrayList<String>(1);
		list.add(area.getId());
		return list;
	}
	
	/**
	 * returns the background id of the production background
	 *
	 * @param groupId
	 * @return
	 */
	public String getBackgroundId(GroupId groupId) {
		
		Group group = ppm.getGroup(groupId);
		for (Area area : group.getSortedAreas()) {
			if (area.hasAbstraction(AreaProductionBackground.class)) {
				AreaProductionBackground areaBg = area.getAbstraction(AreaProductionBackground.class);
				// from here we get the id
				if (areaBg.getBackground() != null) {
					// The first production background found decides the result. The name of its
					// resource path is returned, and a null background gives null.
					return areaBg.getBackground().toPath().getName();
				} else {
					return null;
				}
			}
		}
		return null;
	}
	
	/**
	 * updates the production background with the new ratios
	 *
	 * @param groupId
	 */
	private void updateProductionBackground(GroupId groupId) {
		
		Id backgroundId = null;
		
		Group group = ppm.getGroup(groupId);
		for (Area area : group.getSortedAreas()) {
			if (area.hasAbstraction(AreaProductionBackground.class)) {
				// If several backgrounds exist, the last one's resource is kept.
				backgroundId = area.getAbstraction(AreaProductionBackground.class).getBackground();
			}
		}
		if (backgroundId != null) {
			// Re-setting the same resource recreates the area against the current bleed plane.
			setProductionBackground(backgroundId, groupId);
			LoggerFactory.getLogger(PrintCreativeEditor.class).info("updating Production Background with following Plane " + ppm.getPlaneBounds(groupId, PlaneType.SinglePageBleed));
		}
	}
	
	/**
	 * the currently edited {@link ProjectDocumentCreativePrint}
	 *
	 * @return
	 */
	public ProjectDocumentCreativePrint getDocument() {
		
		return ppm;
	}
	
	/**
	 * returns a map, that contains all existing constructionmanuals
	 *
	 * @return
	 */
	public Map<GroupId, ConstructionManualPrintCreative> getConstructionManual() {
		
		return prodParams;
	}
	
	/**
	 * returns the current {@link CWResources}
	 *
	 * @return
	 */
	public CWResources getResources() {
		
		return resources;
	}
	
	@Override
	public Iterator<Group> iterator() {
		
		return getGroups().iterator();
	}
	
	/**
	 * gets all only existing {@link Group} instances inside the {@link ProjectDocumentCreativePrint}
	 *
	 * @return
	 */
	public List<Group> getGroups() {
		
		// The groups are copied so that sorting never reorders the document's own collection.
		ArrayList<Group> groups = new ArrayList<Group>(ppm.getGroups());
		
		// sort by logical page number
		Collections.sort(groups, new Comparator<Group>() {
			
			@Override
			public int compare(Group lhs, Group rhs) {
				
				return lhs.getId().getLogicalPageNumber() < rhs.getId().getLogicalPageNumber() ? -1 : 1;
			}
		});
		
		return groups;
	}
	
	/**
	 * return the {@link GroupId}s that are inside the {@link ProjectDocumentCreativePrint}
	 *
	 * @return
	 */
	public List<GroupId> getGroupIDs() {
		
		List<GroupId> ids = new ArrayList<GroupId>();
		
		for (Group group : getGroups()) {
			ids.add(group.getId());
		}
		return ids;
	}
	
	/**
	 * gets the last {@link GroupId} of the {@link ProjectDocumentCreativePrint}
	 *
	 * @return
	 */
	public GroupId getLastGroupId() {
		
		List<Group> groups = getGroups();
		// This assumes at least one group exists; on an empty document the get throws
		// IndexOutOfBoundsException.
		return groups.get(groups.size() - 1).getId();
	}
	
	@Override
	public void setModel(ProjectDocumentCreativePrint model) {
		
		// Only the document is replaced; prodParams is not rebuilt here, unlike in invalidate.
		this.ppm = model;
	}
	
	/**
	 * Changes prints of QualityStandard in a printcreative CWProject to QualityPremium; prints of QualityPremium without
	 * a matching article fall back to QualityStandard
	 *
	 * @param provider
	 * @param cwPrintProject
	 */
	public static void convertPrintQuality(ArticleProvider provider, CWProjectPrintCreative cwPrintProject) {
		
		if (cwPrintProject.getModel().isPresent() && !cwPrintProject.getModel().get().getGroups().isEmpty()) {
			
			for (Group group : cwPrintProject.getModel().get().getGroups()) {
				PrintCreativeMeta pcmi = cwPrintProject.getModel().get().getPrintMeta(group.getId());
				int localArticleId = pcmi.getArticleId();
				
				try {
					// The category list is copied, so swapping quality categories never changes
					// the provider's list.
					List<ArticleCategory> articleCategories = new ArrayList<ArticleCategory>(provider.getArticleCategories(localArticleId));
					
					if (articleCategories.contains(ArticleCategory.QualityStandard)) {
						articleCategories.remove(ArticleCategory.QualityStandard);
						articleCategories.add(ArticleCategory.QualityPremium);
						// The same categories with premium quality are looked up, and the first
						// match in the provider's order is taken. With no match, the article stays
						// unchanged.
						List<Integer> articlesWithNewQuality = provider.getArticles(articleCategories.toArray(new ArticleCategory[articleCategories.size()]));
						if (!articlesWithNewQuality.isEmpty()) {
							Integer newID = articlesWithNewQuality.get(0);
							pcmi.setArticleId(newID);
						}
					} else if (articleCategories.contains(ArticleCategory.QualityPremium)) {
						// there might a printcreative without standard and premium of same format (so its not possible to get it as premium if it was saved with standard)
						List<Integer> articles = provider.getArticles(articleCategories.toArray(new ArticleCategory[articleCategories.size()]));
						if (articles.isEmpty()) {
							// change the quality to standard!!
							articleCategories.remove(ArticleCategory.QualityPremium);
							articleCategories.add(ArticleCategory.QualityStandard);
							// check again, if we find a article with that format
							articles = provider.getArticles(articleCategories.toArray(new ArticleCategory[articleCategories.size()]));
							if (!articles.isEmpty()) {
								Integer newID = articles.get(0);
								pcmi.setArticleId(newID);
							}
						}
						
						
					}
				} catch (EntityNotFoundException e) {
					// An unknown article id aborts the conversion part way through; prints already
					// converted keep their new ids.
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	/**
	 * this exception is thrown through out the whole {@link PrintCreativeEditor}
	 */
	public static class PrintCreativeEditorException extends RuntimeException {
		
		private static final long serialVersionUID = 844194744045804838L;
		
		public PrintCreativeEditorException() {
			
			super();
		}
		
		public PrintCreativeEditorException(String detailMessage, Throwable throwable) {
			
			super(detailMessage, throwable);
		}
		
		public PrintCreativeEditorException(String detailMessage) {
			
			super(detailMessage);
		}
		
		public PrintCreativeEditorException(Throwable throwable) {
			
			super(throwable);
		}
	}
	
}
