/*
 * Holds the product settings the checks read: the data source pool for resource access, the
 * minimum DPI, and whether a greeting card is single sided. The of factory takes these from the
 * project's first article through its construction manuals provider. A failed lookup is logged and
 * leaves its default, so building a context never fails on a missing entity.
 */
package de.brilaro.cewe.project.check;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.datasource.DataSourcePool;

/**
 * A CheckContext carries information that is product specific and is used by the checks.
 */
public final class CheckContext {
	private DataSourcePool mPool;
	private double mMinDPI;

	/**
	 * A construction greeting card which is not double sided, is a simplex
	 */
	private boolean mIsCardSimplex;

	public CheckContext(DataSourcePool pool, double dpi, boolean isCardSimplex) {
		mPool = pool;
		mMinDPI = dpi;
		mIsCardSimplex = isCardSimplex;
	}

	public DataSourcePool getDSPool() {
		return mPool;
	}

	public double getMinDPI() {
		return mMinDPI;
	}

	public boolean isCardSimplex() {
		return mIsCardSimplex;
	}

	public static CheckContext of(CWProject project) {
		ConstructionManualsProvider cmp
				= project.getCWResources().getConstructionManualsProvider();
		// Requires at least one article id, and only the first is used for density and card type.
		int articleId = (Integer) project.getArticleIds().get(0);
		// Stays 0 if the density lookup fails, and with a minimum of 0 no image with a
		// non-negative DPI is reported as low resolution.
		double dpi = 0;
		try {
			// the density of the first article is used as minimum
			dpi = cmp.getYellowDensity(articleId)
					.getAs(Scalar.UnitDensity.DotsPerInch).getValue();
		} catch (EntityNotFoundException e) {
			Logger log = LoggerFactory.getLogger(CheckContext.class);
			log.error("failed to detect density", e);
		}

		boolean simplex = false;
		try {
			String cardProjectKind =
					CWWorkspace.PhotoworldProjectType.GREETING_CARD.getId();
			String projectKind = project.getProjectModelKind();
			// Only greeting-card projects query the card manual; every other kind keeps simplex
			// false, so GroupCheck still checks their interior groups.
			if (projectKind.equals(cardProjectKind)) {
				if (cmp.getConstructionManualCard(articleId).isSimplexType()) {
					simplex = true;
				}
			}
		} catch (EntityNotFoundException e) {
			Logger log = LoggerFactory.getLogger(CheckContext.class);
			log.error("failed to detect card duplex type", e);
		}

		return new CheckContext(project.getDSPool(), dpi, simplex);
	}
}
