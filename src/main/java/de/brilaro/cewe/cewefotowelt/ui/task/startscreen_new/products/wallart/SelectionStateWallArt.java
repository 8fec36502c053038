/*
 * Drives the wall-art product picker as a chain of immutable-looking steps: material, then
 * optionally paper, aspect, size and wallholder. The steps that apply are recomputed on every move
 * by ChoiceLevel.getValidValues from the chosen material and the current WallDecoSelection, so the
 * path can grow or shrink as choices are made. nextChoice and prevChoice never change this object;
 * they build a clone with mWallDecoSelection.clone() and a different level. Material and paper are
 * chosen as tiles through getChoices, and the later levels are chosen on full-screen views that
 * write into the shared WallDecoSelection, which UtilWallArt finally hands to the editor.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewFull_Products;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseWallholder;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

public class SelectionStateWallArt implements ISelectionState
{
	/**
	 * Kept so nextChoice and prevChoice can recompute the level list, because wallholder
	 * availability needs the article provider from this context.
	 */
	private ViewContext mViewContext;
	/**
	 * Null until a material tile is picked; while null, getValidValues offers all five levels in
	 * declaration order.
	 */
	private WallArtMaterial mMaterial;

	private WallArtPaper mPaper;
	/**
	 * Holds the article-level choices (material category, paper, aspect, size, article id,
	 * wallholder) that the full-screen views fill in and goToEditor reads at the end.
	 */
	private WallDecoSelection mWallDecoSelection;
	private ChoiceLevel mChoiceLevel = ChoiceLevel.MATERIAL;

	/**
	 * Starts a fresh flow at MATERIAL with an empty deco selection built from null.
	 */
	public SelectionStateWallArt(ViewContext viewContext)
	{
		mViewContext = viewContext;
		mWallDecoSelection = new WallDecoSelection(null);
	}

	/**
	 * Stores the given references as they are; clone relies on this to build derived states.
	 */
	public SelectionStateWallArt(ViewContext viewContext, WallArtMaterial wallArtMaterial, WallArtPaper wallArtPaper, WallDecoSelection wallDecoSelection, ChoiceLevel choiceLevel)
	{
		mViewContext = viewContext;
		mMaterial = wallArtMaterial;
		mPaper = wallArtPaper;
		mChoiceLevel = choiceLevel;
		mWallDecoSelection = wallDecoSelection;
	}

	@Override
	public Product getProduct()
	{
		return Product.WALL_ART;
	}

	@Override
	public ISelectionState nextChoice()
	{
		// Example for a poster: levels are MATERIAL, PAPER, ASPECT, SIZE; at ASPECT curIndex is 2
		// and the result sits at SIZE; at SIZE 3 + 1 is not below 4, so null is returned, which
		// the size view reads as the last step.
		ChoiceLevel[] levels = ChoiceLevel.getValidValues(mViewContext, mMaterial, mWallDecoSelection);
		int curIndex = std.Collections.indexOf(levels, mChoiceLevel);
		if(curIndex + 1 < levels.length)
		{
			// Work on a clone so the state the caller holds keeps its level and choices.
			SelectionStateWallArt next = clone();
			next.mChoiceLevel = levels[curIndex + 1];
			return next;
		}
		else
		{
			return null;
		}
	}

	@Override
	public ISelectionState prevChoice()
	{
		ChoiceLevel[] levels = ChoiceLevel.getValidValues(mViewContext, mMaterial, mWallDecoSelection);
		int curIndex = std.Collections.indexOf(levels, mChoiceLevel);
		if(curIndex - 1 >= 0)
		{
			SelectionStateWallArt prev = clone();
			// resetChoice must run before the level changes: it clears the value of the level
			// being left, e.g. going back from SIZE drops article id and size but keeps the
			// aspect.
			prev.resetChoice();
			prev.mChoiceLevel = levels[curIndex - 1];
			return prev;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Clears only the value picked at the current level; MATERIAL has no case, so the material
	 * survives a reset.
	 */
	public void resetChoice()
	{
		switch(mChoiceLevel)
		{
			case PAPER:
				setPaper(null);
				break;
			case ASPECT:
				mWallDecoSelection.setAspect(null);
				break;
			case SIZE:
				mWallDecoSelection.setArticleId(null);
				mWallDecoSelection.setSize(null);
				break;
			case WALLHOLDER:
				mWallDecoSelection.setWallholder(null);
				break;
		}

		if(mChoiceLevel == ChoiceLevel.SIZE)
		{
			mWallDecoSelection.setArticleId(null);
			mWallDecoSelection.setSize(null);
		}
	}

	@Override
	public String getActionBarTitle(ViewContext viewContext)
	{
		// ASPECT, SIZE and WALLHOLDER take the title from mMaterial, so a material must be set
		// before reaching them.
		switch(mChoiceLevel)
		{
			case MATERIAL:
				return viewContext.getContext().getString(R.string.st_tile_title_photoscreens);
			case PAPER:
				return viewContext.getContext().getString(R.string.as_timeline_paper);
			case ASPECT:
			case SIZE:
			case WALLHOLDER:
				return mMaterial.getActionbarTitle();
			default:
				throw new IllegalStateException();
		}
	}

	@Override
	public String getPageTitle(ViewContext viewContext)
	{
		// Only the tile levels MATERIAL and PAPER have a page title; any other level throws.
		switch(mChoiceLevel)
		{
			case PAPER:
				return mMaterial.getTitle();
			case MATERIAL:
				return getProduct().getTitle(viewContext);
			default:
				throw new IllegalStateException();
		}
	}

	@Override
	public AbsViewStart createTileView(ViewContext viewContext, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState)
	{
		// Tiles exist only for the list levels MATERIAL and PAPER, matching the options produced
		// by getChoices.
		switch(mChoiceLevel)
		{
			case MATERIAL:
				return new ViewTile_WallArtMaterial(viewContext, this, listenerSwitchToNextState);
			case PAPER:
				return new ViewTile_WallArtPaper(viewContext, this, listenerSwitchToNextState);
			default:
				throw new IllegalStateException();
		}
	}

	@Override
	public AbsViewSelState createChoiceView(ViewContext viewContext)
	{
		switch(mChoiceLevel)
		{
			case PAPER:
			case MATERIAL:
				return new ViewSelStateChoicePage(viewContext, this);
			default:
				throw new IllegalStateException();
		}
	}

	@Override
	public View createFullView(ViewContext viewContext)
	{
		// Every level has a full view: the list levels reuse generic pages, the others get their
		// own wall-art screen.
		switch(mChoiceLevel)
		{
			case PAPER:
				return new ViewSelStateFullChoicePage(viewContext, this);
			case ASPECT:
				return new ViewFull_ChooseAspect(viewContext, this);
			case SIZE:
				return new ViewFull_ChooseSize(viewContext, this);
			case WALLHOLDER:
				return new ViewFull_ChooseWallholder(viewContext, this);
			case MATERIAL:
				return new ViewFull_Products(viewContext, this);
			default:
				throw new IllegalStateException();
		}
	}

	@Override
	public DisclaimerConfig getDisclaimerConfig(ViewContext viewContext)
	{
		// The loop keeps the last valid material, whose article category feeds the disclaimer; at
		// least one valid material is required, as material is dereferenced afterwards.
		WallArtMaterial material = null;
		for(WallArtMaterial mat : WallArtMaterial.getValidValues(viewContext))
		{
			material = mat;
		}
		PriceDisclaimer.DisclaimerType type;
		type = PriceDisclaimer.DisclaimerType.NORMAL;

		return new DisclaimerConfig(type, material.getArticleCategory(), PriceListCategories.allCategories());
	}

	@Override
	public SelectionStateWallArt clone()
	{
		// Keeps the same material, paper and level but passes the deco selection's clone() instead
		// of the same reference.
		return new SelectionStateWallArt(mViewContext, mMaterial, mPaper, mWallDecoSelection.clone(), mChoiceLevel);
	}

	@Override
	public boolean equals(final Object o)
	{
		if(this == o)
		{
			return true;
		}
		if(o == null || getClass() != o.getClass())
		{
			return false;
		}

		SelectionStateWallArt that = (SelectionStateWallArt) o;

		// Equal when level, material, paper and deco selection match; the view context takes no
		// part in the comparison.
		return !(!Objects.equals(mChoiceLevel, that.mChoiceLevel) ||
				!Objects.equals(mMaterial, that.mMaterial) ||
				!Objects.equals(mPaper, that.mPaper) ||
				!Objects.equals(mWallDecoSelection, that.mWallDecoSelection));

	}

	@Override
	public View createFooter(final ViewContext viewContext)
	{
		return null;
	}

	@Override
	public View createTeaser(final ViewContext viewContext, final IParentScrollController parentScrollController)
	{
		return null;
	}

	public WallArtMaterial getMaterial()
	{
		return mMaterial;
	}

	/**
	 * Mirrors the material's article category into the deco selection; null clears it there too.
	 */
	public void setMaterial(WallArtMaterial material)
	{
		mMaterial = material;
		mWallDecoSelection.setMaterial(material == null ? null : material.getArticleCategory());
	}

	public WallArtPaper getPaper()
	{
		return mPaper;
	}

	/**
	 * Mirrors the article paper into the deco selection; resetChoice passes null here to clear
	 * both.
	 */
	public void setPaper(WallArtPaper paper)
	{
		mPaper = paper;
		mWallDecoSelection.setPaper(paper == null ? null : paper.getArticlePaper());
	}

	public WallDecoSelection getWallDecoSelection()
	{
		return mWallDecoSelection;
	}

	@Override
	public List<ISelectionState> getChoices(ViewContext viewContext)
	{
		// One cloned state per option with that option applied; levels other than MATERIAL and
		// PAPER yield an empty list.
		ArrayList<ISelectionState> options = new ArrayList<>();

		switch(mChoiceLevel)
		{
			case MATERIAL:
				for(WallArtMaterial material : WallArtMaterial.getValidValues(viewContext))
				{
					SelectionStateWallArt state = clone();
					state.setMaterial(material);
					options.add(state);
				}
				break;
			case PAPER:
				// Only papers valid for the current material are offered, so the material must
				// already be chosen.
				for(WallArtPaper paper : WallArtPaper.getValidValues(viewContext, getMaterial()))
				{
					SelectionStateWallArt state = clone();
					state.setPaper(paper);
					options.add(state);
				}
				break;
		}
		return options;
	}

	enum ChoiceLevel
	{
		/**
		 * Choose the material
		 */
		MATERIAL,
		/**
		 * Choose the paper
		 */
		PAPER,
		/**
		 * Choose the aspect
		 */
		ASPECT,
		/**
		 * Choose the size
		 */
		SIZE,
		/**
		 * Choose the wallholder
		 */
		WALLHOLDER;

		/**
		 * Without an article id, which is unknown before a size is chosen, there is no wallholder
		 * level; otherwise the article's wallholders decide.
		 */
		static boolean hasWallholderChoices(ViewContext viewContext, WallDecoSelection selection)
		{
			Integer articleId = selection.getArticleId();
			if(articleId == null)
			{
				return false;
			}
			return ViewChooseWallholder.getWallHoldersFor(viewContext.getArticleProvider(), selection.getArticleId()).length > 0;
		}

		/**
		 * Example: an acrylic-glass material whose selection has no article id yet gives MATERIAL,
		 * ASPECT, SIZE, and once the article has wallholders it gives MATERIAL, ASPECT, SIZE,
		 * WALLHOLDER; only Poster includes PAPER, and an unlisted category throws
		 * IllegalArgumentException.
		 */
		static ChoiceLevel[] getValidValues(ViewContext viewContext, WallArtMaterial wallArtMaterial, WallDecoSelection wallDecoSelection)
		{
			if(wallArtMaterial == null)
			{
				return values();
			}

			switch(wallArtMaterial.getArticleCategory())
			{
				case Poster:
					return new ChoiceLevel[]{ MATERIAL, PAPER, ASPECT, SIZE };
				case Photoscreen:
					return new ChoiceLevel[]{ MATERIAL, ASPECT, SIZE };
				case MaterialSelfAdhesive:
				case MaterialHardFoam:
				case MaterialAluDibond:
				case MaterialAcrylGlass:
					if(hasWallholderChoices(viewContext, wallDecoSelection))
					{
						return new ChoiceLevel[]{ MATERIAL, ASPECT, SIZE, WALLHOLDER };
					}
					else
					{
						return new ChoiceLevel[]{ MATERIAL, ASPECT, SIZE };
					}
			}
			throw new IllegalArgumentException();
		}
	}
}
