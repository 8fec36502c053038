/*
 * Describes a print format, serialized as an XML "type" element carrying the id, description,
 * article id, size category and size. isInstantPrint has no @Attribute. The factories build a type
 * from CWResources: dimensions from the article's construction manual, the size category and the
 * instant-print flag from its categories, and the name from the article. fromId first maps a
 * string id back to an article id: numeric ids are parsed, and other ids are resolved as a
 * category that must map to exactly one article.
 */
package de.brilaro.cewe.applib.print.model;

import android.content.Context;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.math.Vec2f;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.Collection;
import java.util.List;

import std.annotations.NotInMain;

@Root(name = "type")
public class PrintType {

	@Attribute(name = "id")
	private String id;
	@Attribute(name = "desc")
	private String name;
	@Attribute
	private int articleId;
	@Attribute
	private ArticleCategory sizeCategory;
	private boolean isInstantPrint;
	@Attribute
	private Vec2f size; // in tenths of a millimeter

	public int getArticleId() {
		return articleId;
	}

	public void setArticleId(int articleId) {
		this.articleId = articleId;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArticleCategory getSizeCategory() {
		return sizeCategory;
	}

	public void setSizeCategory(ArticleCategory sizeCategory) {
		this.sizeCategory = sizeCategory;
	}

	public boolean isInstantPrint() {
		return isInstantPrint;
	}

	public void setInstantPrint(boolean instantPrint) {
		isInstantPrint = instantPrint;
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Matches categories whose ids share everything above the low 16 bits with InstantPrint,
	 * excluding InstantPrint itself.
	 */
	private static boolean isInstantPrintCategory(ArticleCategory articleCategory) {
		return ArticleCategory.InstantPrint.getId() >> 16 == articleCategory.getId() >> 16
				&& articleCategory != ArticleCategory.InstantPrint;
	}

	/**
	 * gets the associated identifier string of any given article id
	 */
	private static String getIdFromArticleId(Collection<ArticleCategory> categories, int articleId) {
		// The first instant-print subcategory supplies the id. Otherwise the article id is written
		// in decimal, which getArticleIdFromId parses straight back.
		ArticleCategory articleCategory = Collections.first(categories, PrintType::isInstantPrintCategory);
		return articleCategory != null
				? articleCategory.getStringId() //TODO use centralized documented schema
				: Integer.toString(articleId);  //TODO use centralized documented schema
	}

	/**
	 * "12345" parses to 12345. Any non-numeric id is treated as a category string id, and zero or
	 * several matching articles end in a RuntimeException that wraps EntityNotFoundException.
	 */
	private static int getArticleIdFromId(Context context, String id) {
		try {
			return Integer.parseInt(id);
		} catch (NumberFormatException ignore) {
			ArticleCategory articleCategory = ArticleCategory.fromStringId(id);
			List<Integer> ids = UtilArticles.getArticles(context, articleCategory);
			if (ids.size() != 1)
				throw new RuntimeException(new EntityNotFoundException("Unknown article category: " + articleCategory));
			return ids.get(0);
		}
	}

	/**
	 * Lookup failures surface as a RuntimeException wrapping EntityNotFoundException, and this
	 * includes an article with no size category.
	 */
	@NotInMain
	public static PrintType fromArticleId(Context context, int articleId) {
		try {
			CWResources ceweResources = AbsApplicationCewe.getCeweResourcesInMain(context);
			ConstructionManualPrint constructionManual = ceweResources.getConstructionManualsProvider().getConstructionManualPrint(articleId);
			ArticleProvider articleProvider = ceweResources.getArticleProvider();
			float widthTenthsMillimeter = constructionManual.getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue();
			float heightTenthsMillimeter = constructionManual.getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue();
			List<ArticleCategory> categories = articleProvider.getArticleCategories(articleId);
			// Takes the first category that is either a print height or a size category. Its order
			// therefore decides which one wins when both are present.
			ArticleCategory sizeCategory = Collections.first(categories, category -> ArticleCategory.isPrintHeight(category) || ArticleCategory.isSizeCategory(category));
			if (sizeCategory == null) throw new EntityNotFoundException("no size-category for article: " + articleId);

			PrintType printType = new PrintType();
			printType.setId(getIdFromArticleId(categories, articleId));
			printType.setArticleId(articleId);
			printType.setSizeCategory(sizeCategory);
			printType.setName(articleProvider.getArticleById(articleId).getName());
			printType.setSize(new Vec2f(widthTenthsMillimeter, heightTenthsMillimeter));
			// Uses the same subcategory test as getIdFromArticleId, so an instant print is exactly
			// a type whose id came from a category string.
			printType.setInstantPrint(Collections.any(categories, articleCategory -> isInstantPrintCategory(articleCategory)));
			return printType;
		} catch (EntityNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@NotInMain
	public static PrintType fromId(Context context, String id) {
		return fromArticleId(context, getArticleIdFromId(context, id));
	}

	public Vec2f getSize() {
		return size;
	}

	public void setSize(Vec2f size) {
		this.size = size;
	}
}
