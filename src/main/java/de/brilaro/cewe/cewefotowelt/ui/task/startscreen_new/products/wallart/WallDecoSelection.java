/*
 * Mutable holder for the choices made across a wall deco selection: material, aspect, size,
 * wallholder addon, article id and paper. The one-argument constructor sets only the material and
 * leaves the other fields null until their setters run. clone copies the six field references into
 * a new instance, and equals compares all six in a null-safe way, so a clone stays equal to its
 * source until a setter changes either one.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.core.lang.Objects;

/**
 * The state model of a whole wall deco selection process and the selection itself
 */
public class WallDecoSelection {

	/**
	 * The fields are package-private, so code in this package can read and write them without the
	 * setters.
	 */
	ArticleCategory material;
	ArticleCategory aspect;
	ArticleCategory size;
	AddonCategory wallholder;
	/**
	 * Boxed, so it can stay null until an article is chosen.
	 */
	Integer articleId;
	ArticlePaper paper;

	public WallDecoSelection(ArticleCategory material) {
		this.material = material;
	}

	public WallDecoSelection(ArticleCategory material, ArticleCategory aspect, ArticleCategory size, AddonCategory wallholder, Integer articleId, ArticlePaper paper) {
		this.material = material;
		this.aspect = aspect;
		this.size = size;
		this.wallholder = wallholder;
		this.articleId = articleId;
		this.paper = paper;
	}

	public ArticleCategory getAspect() {
		return aspect;
	}

	public void setAspect(ArticleCategory aspect) {
		this.aspect = aspect;
	}

	public ArticleCategory getSize() {
		return size;
	}

	public void setSize(ArticleCategory size) {
		this.size = size;
	}

	public AddonCategory getWallholder() {
		return wallholder;
	}

	public void setWallholder(AddonCategory wallholder) {
		this.wallholder = wallholder;
	}

	public ArticleCategory getMaterial() {
		return material;
	}

	public void setMaterial(ArticleCategory material) {
		this.material = material;
	}

	public Integer getArticleId() {
		return articleId;
	}

	public void setArticleId(Integer articleId) {
		this.articleId = articleId;
	}

	public ArticlePaper getPaper() {
		return paper;
	}

	public void setPaper(ArticlePaper paper) {
		this.paper = paper;
	}

	@Override
	public WallDecoSelection clone() {
		// Builds a new instance through the full constructor instead of calling super.clone; the
		// field objects themselves are shared, not copied.
		return new WallDecoSelection(material, aspect, size, wallholder, articleId, paper);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		WallDecoSelection that = (WallDecoSelection) o;
		return Objects.equals(material, that.material) &&
				Objects.equals(aspect, that.aspect) &&
				Objects.equals(size, that.size) &&
				Objects.equals(wallholder, that.wallholder) &&
				Objects.equals(articleId, that.articleId) &&
				Objects.equals(paper, that.paper);
	}
}
