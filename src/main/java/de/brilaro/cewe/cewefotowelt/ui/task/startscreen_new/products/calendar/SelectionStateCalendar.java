/*
 * Models the user's position in the calendar product drill-down as a path of article categories,
 * mChoicesMade, and turns that path into the next page of choices. The static sPossibleFlows table
 * lists every allowed path: each Flow is an ordered series of levels, each level is an Options
 * set, and each Option consumes a contiguous run of categories. Flows.getOptions gathers the next
 * level from every flow whose earlier levels match the path, and getLastMatchedOption finds the
 * option that ends exactly at the path's end. getChoices prices each candidate through the article
 * provider, drops those with no articles, and wraps each survivor in a new state whose path is
 * extended by that option's categories; prevChoice shortens the path by one whole option.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.content.Context;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewFull_Products;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.i18n.Money;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.TextList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SelectionStateCalendar implements ISelectionState
{

	/**
	 * One level of a flow, holding the alternatives offered at that step; a null array is
	 * rejected.
	 */
	static class Options
	{
		Option[] options;

		public Options(Option... options)
		{
			if(options == null)
			{
				throw new IllegalArgumentException();
			}
			this.options = options;
		}

		/**
		 * Returns the first option, in declared order, whose categories appear in categories
		 * starting at offset, or null when none does; the first hit wins even if a later option
		 * would also match.
		 */
		public Option getMatchingOption(ArticleCategory[] categories, int offset)
		{
			for(Option o : options)
			{
				if(o.matches(categories, offset) >= 0)
				{
					return o;
				}
			}
			return null;
		}
	}

	/**
	 * A selectable tile: image, title, subtext and infoText are resource ids, and categories is
	 * the run of path entries it stands for.
	 */
	@Root(name = "option")
	static class Option
	{

		@Attribute
		@DrawableRes
		int image;

		@Attribute
		@StringRes
		int title;

		@Attribute
		@StringRes
		int subtext;

		@Attribute
		boolean showPrice;

		@Attribute
		@StringRes
		int infoText;

		@Attribute
		boolean useSubProductInfo;

		@TextList(entry = "category")
		ArticleCategory[] categories = null;

		public Option()
		{
			// used in xml
		}

		/**
		 * Arguments come in the order image, title, subtext, infoText, useSubProductInfo,
		 * showPrice, categories, which differs from the field order; in the table below, a row
		 * ending 0, false, true sets infoText to 0, useSubProductInfo to false and showPrice to
		 * true.
		 */
		public Option(@DrawableRes int image, @StringRes int text, @StringRes int subtext, @StringRes int infoText, boolean useSubProductInfo, boolean showPrice, ArticleCategory... matchCategories)
		{
			if(matchCategories == null)
			{
				throw new IllegalArgumentException();
			}
			this.image = image;
			this.title = text;
			this.subtext = subtext;
			this.showPrice = showPrice;
			this.categories = matchCategories;
			this.useSubProductInfo = useSubProductInfo;
			this.infoText = infoText;
		}

		/**
		 * Returns how many path entries this option consumes when its categories equal categories
		 * from offset on, or -1 otherwise. The length check keeps the loop inside the array.
		 * Example: option SizeA4, Portrait against WallCalendar, SizeA4, Portrait at offset 1
		 * gives 2 + 1, which is not above 3; both entries are equal, so the result is 2.
		 */
		public int matches(ArticleCategory[] categories, int offset)
		{
			if(this.categories.length + offset > categories.length)
			{
				return -1;
			}
			for(ArticleCategory c : this.categories)
			{
				if(c != categories[offset++])
				{
					return -1;
				}

			}

			return this.categories.length;
		}

		/**
		 * Two options can be joined when their category runs are equal element by element;
		 * getChoices relies on this to show one tile where several flows offer the same run.
		 */
		public boolean canJoin(Option other)
		{
			return Arrays.equals(categories, other.categories);
		}

		/**
		 * Only categories are compared, so options with different images or titles but the same
		 * run count as equal; an object that is not an Option falls back to identity.
		 */
		@Override
		public boolean equals(Object o)
		{
			if(o instanceof Option)
			{
				return Arrays.equals(((Option) o).categories, categories);
			}
			return super.equals(o);
		}
	}

	/**
	 * One shared instance opens all four advent flows, so at the root getOptions returns it four
	 * times and getChoices collapses those into one tile.
	 */
	static Option sAdventcalendarTopTile = new Option(R.drawable.prod_kal_adv_all_01, R.string.pl_product_adventcalendar, R.string.st_tile_cal_advent_category_teaser, 0, false, true, ArticleCategory.AdventCalendar);
	/**
	 * Each Flow lists its levels in the order the user picks them, and a path is valid when it
	 * joins one option from each of the first n levels of some flow. Example: WallCalendar,
	 * SizeA3, Landscape, GlossyPrint is a complete wall calendar path. Several flows share leading
	 * options, so the same prefix can continue in different flows.
	 */
	static Flows sPossibleFlows = new Flows(
			new Flow(new Options(new Option(R.drawable.prod_kal_all_01, R.string.pl_product_wall_calendars, R.string.st_tile_cal_wall_category_teaser, 0, false, true, ArticleCategory.WallCalendar)),
					 new Options(new Option(R.drawable.prod_kal_hoch_a4_01, R.string.pl_product_calendar_a4, R.string.st_tile_subtitle_a4, 0, true, true, ArticleCategory.SizeA4, ArticleCategory.Portrait),
								 new Option(R.drawable.prod_kal_pano_a4_01, R.string.pl_product_calendar_a4across, R.string.st_tile_subtitle_a4across, 0, true, true, ArticleCategory.SizeA4, ArticleCategory.Landscape),
								 new Option(R.drawable.prod_kal_hoch_a3_01, R.string.pl_product_calendar_a3, R.string.st_tile_subtitle_a3, 0, true, true, ArticleCategory.SizeA3, ArticleCategory.Portrait),
								 new Option(R.drawable.prod_kal_pano_a3_01, R.string.pl_product_calendar_a3across, R.string.st_tile_subtitle_a3across, 0, true, true, ArticleCategory.SizeA3, ArticleCategory.Landscape),
								 new Option(R.drawable.prod_kal_quad_xl_01, R.string.st_tile_cal_wall_30x30_title, R.string.st_tile_cal_wall_30x30_teaser, 0, true, true, ArticleCategory.Size30x30),
								 new Option(R.drawable.prod_kal_quad_xxl_01, R.string.st_tile_cal_wall_45x45_title, R.string.st_tile_cal_wall_45x45_teaser, 0, true, true, ArticleCategory.Size45x45)),
					 new Options(new Option(R.drawable.prod_kal_paper_digi_matt_01, R.string.as_paper_print, 0, 0, false, true, ArticleCategory.NormalPrint),
								 new Option(R.drawable.prod_kal_paper_digi_glanz_01, R.string.as_paper_print_glossy, 0, 0, false, true, ArticleCategory.GlossyPrint),
								 new Option(R.drawable.prod_kal_paper_fp_glanz_01, R.string.as_paper_photopaper_glossy, 0, 0, false, true, ArticleCategory.FotoPaperPrint))
			),

			new Flow(new Options(sAdventcalendarTopTile),
					 new Options(new Option(R.drawable.prod_kal_adv_xxl_praline_01, R.string.st_tile_cal_advent_ferrero_category_title, R.string.st_tile_cal_advent_ferrero_category_teaser, 0, false, true, ArticleCategory.ChocoFerrero)),
					 new Options(new Option(R.drawable.prod_kal_adv_praline_hoch_xxl_01, R.string.st_tile_cal_advent_ferrero_xxl_upright_title, R.string.st_tile_cal_advent_ferrero_xxl_upright_teaser, R.string.st_tile_cal_advent_ferrero_xxl_infotext, false, true, ArticleCategory.SizeA3, ArticleCategory.Portrait),
								 new Option(R.drawable.prod_kal_adv_xxl_praline_01, R.string.st_tile_cal_advent_ferrero_xxl_title, R.string.st_tile_cal_advent_ferrero_xxl_teaser, R.string.st_tile_cal_advent_ferrero_xxl_infotext, false, true, ArticleCategory.SizeA3, ArticleCategory.Landscape),
								 new Option(R.drawable.prod_kal_adv_praline_hoch_01, R.string.st_tile_cal_advent_ferrero_upright_title, R.string.st_tile_cal_advent_ferrero_upright_teaser, R.string.st_tile_cal_advent_ferrero_infotext, false, true, ArticleCategory.SizeA4, ArticleCategory.Portrait),
								 new Option(R.drawable.prod_kal_adv_praline_01, R.string.st_tile_cal_advent_ferrero_title, R.string.st_tile_cal_advent_ferrero_teaser, R.string.st_tile_cal_advent_ferrero_infotext, false, true, ArticleCategory.SizeA4, ArticleCategory.Landscape))
			),
			new Flow(new Options(sAdventcalendarTopTile),
					 new Options(new Option(R.drawable.prod_kal_adv_kinder_xxl_01, R.string.st_tile_cal_advent_kinder_category_title, R.string.st_tile_cal_advent_kinder_category_teaser, 0, false, true, ArticleCategory.ChocoKinder)),
					 new Options(new Option(R.drawable.prod_kal_adv_kinder_hoch_xxl_01, R.string.st_tile_cal_advent_kinder_xxl_upright_title, R.string.st_tile_cal_advent_kinder_xxl_upright_teaser, R.string.st_tile_cal_advent_kinder_xxl_infotext, false, true, ArticleCategory.SizeA3, ArticleCategory.Portrait),
								 new Option(R.drawable.prod_kal_adv_kinder_xxl_01, R.string.st_tile_cal_advent_kinder_xxl_title, R.string.st_tile_cal_advent_kinder_xxl_teaser, R.string.st_tile_cal_advent_kinder_xxl_infotext, false, true, ArticleCategory.SizeA3, ArticleCategory.Landscape),
								 new Option(R.drawable.prod_kal_adv_kinder_hoch_01, R.string.st_tile_cal_advent_kinder_upright_title, R.string.st_tile_cal_advent_kinder_upright_teaser, R.string.st_tile_cal_advent_kinder_infotext, false, true, ArticleCategory.SizeA4, ArticleCategory.Portrait),
								 new Option(R.drawable.prod_kal_adv_kinder_01, R.string.st_tile_cal_advent_kinder_title, R.string.st_tile_cal_advent_kinder_teaser, R.string.st_tile_cal_advent_kinder_infotext, false, true, ArticleCategory.SizeA4, ArticleCategory.Landscape))
			),
			new Flow(new Options(sAdventcalendarTopTile),
					 new Options(new Option(R.drawable.prod_kal_adv_self_01, R.string.st_tile_cal_advent_self_filling_category_title, R.string.st_tile_cal_advent_self_filling_category_teaser, 0, false, true, ArticleCategory.ChocoSelfFilling)),
					 new Options(new Option(R.drawable.prod_kal_adv_self_hoch_01, R.string.st_tile_cal_advent_22_self_filling_title, R.string.st_tile_cal_advent_22_self_filling_teaser, R.string.st_tile_cal_advent_self_filling_category_infotext_upright, false, true, ArticleCategory.Portrait),
								 new Option(R.drawable.prod_kal_adv_self_01, R.string.st_tile_cal_advent_15_self_filling_title, R.string.st_tile_cal_advent_15_self_filling_teaser, R.string.st_tile_cal_advent_self_filling_category_infotext, false, true, ArticleCategory.Landscape))
			),
			new Flow(new Options(sAdventcalendarTopTile),
					 new Options(new Option(R.drawable.prod_kal_adv_kugel_01, R.string.st_tile_cal_advent_normal_title, R.string.st_tile_cal_advent_normal_teaser, R.string.st_tile_cal_advent_normal_infotext, false, true, ArticleCategory.ChocoNoName))
			),
			new Flow(new Options(new Option(R.drawable.prod_kal_tisch_quad_all_01, R.string.pl_product_table_calendars, R.string.st_tile_cal_desktop_category_teaser, 0, false, true, ArticleCategory.TableCalendar)),
					 new Options(new Option(R.drawable.prod_kal_tisch_quad_01, R.string.pl_product_calendar_table_planer_quad, R.string.st_tile_subtitle_cal_table_planner_quad, 0, true, true, ArticleCategory.Size14x14),
								 new Option(R.drawable.prod_kal_tisch_quad_big_01, R.string.pl_product_calendar_table_planer_big, R.string.st_tile_subtitle_cal_table_planner_big, 0, true, true, ArticleCategory.Size21x21))
			)
	);
	/**
	 * Categories chosen so far, in order; an empty array is the calendar root page.
	 */
	ArticleCategory[] mChoicesMade = new ArticleCategory[0];
	/**
	 * When set, prevChoice returns null instead of a root state once stepping back would empty the
	 * path.
	 */
	private boolean mIsProductOnFirstStartscreenPage = false;

	/**
	 * The name must not be null, because isEmpty is called on it; an empty name, or one that does
	 * not resolve to Product.CALENDAR, leaves the flag false.
	 */
	public SelectionStateCalendar(String startProductScreenName)
	{
		if(!startProductScreenName.isEmpty())
		{
			Product product = Product.fromName(startProductScreenName);
			if(product != null && product.equals(getProduct()))
			{
				mIsProductOnFirstStartscreenPage = true;
			}

		}

	}

	private SelectionStateCalendar(boolean isProductOnFirstStartscreenPage, ArticleCategory[] choicesMade)
	{
		// Copies the array so the new state never shares its path with the caller or with another
		// state.
		mChoicesMade = Arrays.copyOf(choicesMade, choicesMade.length);
		mIsProductOnFirstStartscreenPage = isProductOnFirstStartscreenPage;
	}

	@Override
	public Product getProduct()
	{
		return Product.CALENDAR;
	}

	/**
	 * Appends the given categories by replacing mChoicesMade with the result of Arrays.cow,
	 * passing a lambda that adds c. Nothing checks that the new path exists in sPossibleFlows.
	 */
	public void choose(ArticleCategory... c)
	{
		mChoicesMade = de.brilaro.core.collections.Arrays.cow(mChoicesMade, l -> l.addAll(Arrays.asList(c)));
	}

	/**
	 * Returns this same state, not a new one, while some flow still has a level after the path.
	 * Returns null when no flow accepts the path (null) or every accepting flow is exhausted
	 * (empty array). Example: AdventCalendar, ChocoNoName completes the last advent flow while
	 * every other flow rejects it, so the result is null.
	 */
	@Override
	public SelectionStateCalendar nextChoice()
	{

		//next choice is allowed as long as we have more flows to follow
		Option[] o = sPossibleFlows.getOptions(mChoicesMade);
		if(o == null || o.length == 0)
		{
			return null;
		}
		return this;
	}

	/**
	 * Steps back by one whole option, not one category: the option that ends the path is looked up
	 * and its run length is removed. Example: WallCalendar, SizeA4, Portrait loses SizeA4 and
	 * Portrait and becomes WallCalendar. Returns null at the root, and also when the step would
	 * reach the root while mIsProductOnFirstStartscreenPage is set.
	 */
	@Override
	public ISelectionState prevChoice()
	{
		if(mChoicesMade.length == 0)
		{
			return null;
		}
		Option o = sPossibleFlows.getLastMatchedOption(mChoicesMade);
		if(o == null)
		{
			throw new IllegalStateException("should not happen");
		}
		ArticleCategory[] copy = Arrays.copyOf(mChoicesMade, mChoicesMade.length - o.categories.length);
		if(copy.length == 0 && mIsProductOnFirstStartscreenPage)
		{
			return null;
		}
		return new SelectionStateCalendar(mIsProductOnFirstStartscreenPage, copy);
	}

	@Override
	public SelectionStateCalendar clone()
	{
		return new SelectionStateCalendar(mIsProductOnFirstStartscreenPage, mChoicesMade);
	}

	/**
	 * Uses the title of the option that ends the path; at the root no option matches an empty
	 * path, so the page title is used.
	 */
	@Override
	public String getActionBarTitle(ViewContext ctx)
	{
		Option o = getOptionSelectedLast();
		if(o != null)
		{
			return ctx.getContext().getResources().getString(o.title);
		}
		return getPageTitle(ctx);
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		SelectionStateCalendar that = (SelectionStateCalendar) o;
		if(mIsProductOnFirstStartscreenPage != that.mIsProductOnFirstStartscreenPage)
			return false;
		return Arrays.equals(mChoicesMade, that.mChoicesMade);
	}

	@Override
	public String getPageTitle(ViewContext ctx)
	{
		return ctx.getContext().getResources().getString(R.string.nav_calendar);
	}

	/**
	 * Labels the tile with the option that ends the path; a root state has no such option and
	 * throws here, while the states built by getChoices end on one.
	 */
	@Override
	public AbsViewStart createTileView(ViewContext viewStartContext, ViewSelStateChoicePage.ListenerSwitchToNextState l)
	{
		Option o = sPossibleFlows.getLastMatchedOption(mChoicesMade);

		if(o == null)
		{
			throw new IllegalStateException();
		}
		return new CalendarTile(viewStartContext, this, l, o);
	}

	@Override
	public AbsViewSelState createChoiceView(ViewContext ctx)
	{
		return new ViewSelStateChoicePage(ctx, this);
	}

	@Override
	public AbsViewStart createFullView(ViewContext viewStartContext)
	{
		// The root shows the product overview, and any deeper path shows the full choice page.
		if(mChoicesMade.length == 0)
		{
			return new ViewFull_Products(viewStartContext, this);
		}
		else
		{
			return new ViewSelStateFullChoicePage(viewStartContext, this);
		}
	}

	@Override
	public View createTeaser(ViewContext ctx, IParentScrollController parentScrollToggleFooter)
	{
		return null;
	}

	@Override
	public DisclaimerConfig getDisclaimerConfig(ViewContext ctx)
	{
		return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, ArticleCategory.Calendar, PriceListCategories.allCategories());
	}

	/**
	 * Builds one child state per distinct next option that has articles. Duplicates are dropped
	 * before fetchData, so a shared option is priced once. Example at the root: the six flows
	 * offer six options, and the four advent tiles join into one, giving at most three states.
	 */
	@Override
	public List<ISelectionState> getChoices(ViewContext ctx)
	{
		List<OptionEntry> entries = new ArrayList<>();
		for(Option option : sPossibleFlows.getOptions(mChoicesMade))
		{
			OptionEntry optionEntry = new OptionEntry(option);
			if(entries.contains(optionEntry))
			{
				continue;
			}
			optionEntry.fetchData(ctx.getContext());
			if(!optionEntry.empty)
			{
				entries.add(optionEntry);
			}
		}
		// Options keep their declared order at the root and on the advent and wall branches; only
		// other branches, such as the table calendar sizes, are ordered by ascending lowest price.
		if(mChoicesMade.length > 0 && (mChoicesMade[0] != ArticleCategory.AdventCalendar && mChoicesMade[0] != ArticleCategory.WallCalendar))
		{
			Collections.sort(entries);
		}
		// Each child carries this state's flag and the full extended path computed in fetchData.
		return std.Collections.map(entries, c -> new SelectionStateCalendar(mIsProductOnFirstStartscreenPage, c.categories));
	}

	/**
	 * Null at the root or when the path fits no flow.
	 */
	public Option getOptionSelectedLast()
	{
		return sPossibleFlows.getLastMatchedOption(mChoicesMade);
	}

	@Override
	public View createFooter(ViewContext ctx)
	{
		return null;
	}

	/**
	 * A candidate option plus what getChoices needs: the extended path, the lowest price across
	 * its articles, and whether it has any articles. As an inner class it reads the outer state's
	 * mChoicesMade.
	 */
	class OptionEntry implements Comparable<OptionEntry>
	{
		Option option;
		float price;
		ArticleCategory[] categories;
		boolean empty;

		public OptionEntry(Option option)
		{
			this.option = option;
		}

		/**
		 * Must run before categories, price or empty are read. The price starts at
		 * Float.MAX_VALUE, so the first article's lowest price replaces it and each later one can
		 * only lower it. An article id the provider cannot resolve propagates out of getChoices as
		 * a RuntimeException.
		 */
		public void fetchData(Context ctx)
		{
			categories = de.brilaro.core.collections.Arrays.cow(mChoicesMade, l -> l.addAll(Arrays.asList(option.categories)));
			ArticleProvider ap = AbsApplicationCewe.getCeweResourcesInMain(ctx).getArticleProvider();

			List<Integer> articleList = ap.getArticlesByCategories(categories);

			// With no articles the option is marked empty, and getChoices leaves it out.
			if(articleList.isEmpty())
			{
				empty = true;
				price = 0;
				return;
			}

			price = Float.MAX_VALUE;
			for(int id : articleList)
			{
				try
				{
					Money p = UtilProductInfo.getLowestPrice(ap.getArticleById(id), ap, false);
					price = Math.min(price, p.floatValue());
				}
				catch(EntityNotFoundException e)
				{
					throw new RuntimeException(e);
				}
			}
		}

		/**
		 * Orders by ascending price, so cheaper options sort first.
		 */
		@Override
		public int compareTo(@NonNull OptionEntry optionEntry)
		{
			Float f1 = Float.valueOf(price);
			Float f2 = Float.valueOf(optionEntry.price);

			return f1.compareTo(f2);
		}

		/**
		 * Matches on the category run alone, which is what entries.contains relies on for
		 * de-duplication.
		 */
		@Override
		public boolean equals(Object o)
		{
			if(o instanceof OptionEntry)
			{
				return option.canJoin(((OptionEntry) o).option);
			}
			return super.equals(o);
		}
	}

	static class Flows
	{
		Flow[] flows;

		public Flows(Flow... flows)
		{
			this.flows = flows;
		}

		/**
		 * The first flow, in declared order, whose levels end exactly at the path's end decides
		 * the result; for AdventCalendar alone that is the Ferrero flow, which yields the shared
		 * top tile.
		 */
		public Option getLastMatchedOption(ArticleCategory[] currentCategories)
		{
			for(Flow flow : flows)
			{
				Option match = flow.getLastMatchedOption(currentCategories);
				if(match != null)
				{
					return match;
				}
			}
			return null;
		}

		/**
		 * Concatenates the next level of every flow that accepts the path and keeps duplicates
		 * across flows. Returns null only when no flow accepts the path; an empty array means some
		 * flow accepts it but every accepting flow is complete.
		 */
		public Option[] getOptions(ArticleCategory[] currentCategories)
		{
			ArrayList<Option> potentialChoices = new ArrayList<>(8);
			boolean noOption = true;
			for(Flow f : flows)
			{
				Option[] nextOptions = f.getNextOptions(currentCategories);
				if(nextOptions != null)
				{
					noOption = false;
					potentialChoices.addAll(Arrays.asList(nextOptions));
				}
			}
			if(noOption)
			{
				return null;
			}
			return potentialChoices.toArray(new Option[potentialChoices.size()]);
		}
	}

	static class Flow
	{

		Options[] choices;

		public Flow(Options... options)
		{
			if(options == null)
			{
				throw new IllegalArgumentException();
			}
			this.choices = options;
		}

		/**
		 * Consumes the path level by level with the first matching option, and returns that option
		 * once the consumed length equals the path length, else null. An empty path matches no
		 * option and yields null. Example: for WallCalendar, SizeA4, Portrait, level 0 consumes 1
		 * and level 1 consumes 2; index 3 equals the length, so the SizeA4 Portrait option is
		 * returned.
		 */
		public Option getLastMatchedOption(ArticleCategory[] categories)
		{
			int index = 0;
			Option last = null;
			for(Options os : choices)
			{
				last = os.getMatchingOption(categories, index);
				if(last == null)
				{
					break;
				}

				index += last.categories.length;
				if(index == categories.length)
				{
					return last;
				}
			}
			if(index == categories.length)
			{
				return last;
			}
			return null;
		}


		/**
		 * Returns the options of the first level not yet covered by the path, null when the path
		 * leaves this flow, or an empty array when every level is consumed; a null path yields the
		 * first level. Example: WallCalendar against the wall flow consumes level 0, index 1
		 * equals the length, and the six size options come back.
		 */
		public Option[] getNextOptions(ArticleCategory[] categories)
		{
			if(categories == null)
			{
				return choices[0].options;
			}
			int index = 0;
			for(Options os : choices)
			{
				if(index > categories.length)
				{
					return null;
				}
				if(index == categories.length)
				{
					return os.options;//return Options than was not used yet
				}
				else
				{
					//error if not the right elements have been choosen
					Option o = os.getMatchingOption(categories, index);
					if(o== null)
					{
						return null;
					}
					index += o.categories.length;
				}
			}
			// Every level matched, so the flow is complete; callers tell this empty array apart
			// from null.
			return new Option[0];
		}
	}
}
