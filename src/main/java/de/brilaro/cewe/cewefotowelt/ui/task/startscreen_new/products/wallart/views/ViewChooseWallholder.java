/*
 * Builds a chooser for the wall mount of a wall-deco article. The constructor puts a "none" entry
 * first, then adds one entry per wall-holder add-on from getWallHoldersFor, and stores them in
 * mChoices. A ViewItemAndList adapter reads mChoices to draw an image or text pane and the name
 * and price rows. Picking an entry writes its category into the shared WallDecoSelection and then
 * passes it to the optional mOnChoice callback. The static helpers turn an add-on's product class
 * or AddonCategory into a label, description text and drawable id.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewItemAndList;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.core.i18n.Money;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import std.Procedure;

public class ViewChooseWallholder extends FrameLayout
{
	/**
	 * This list owns all display and selection; getSelection reads back from it.
	 */
	ViewItemAndList<WallholderChoice> mList;
	@Nullable
	Procedure<AddonCategory> mOnChoice;
	/**
	 * Index 0 is always the "none" entry with a null category. Later indices follow
	 * getWallHoldersFor's price order. Adapter positions index straight into this array.
	 */
	WallholderChoice[] mChoices;

	public ViewChooseWallholder(final Context context, final ArticleProvider provider, final WallDecoSelection userChoices)
	{
		super(context);

		mList = new ViewItemAndList<>(context);
		addView(mList);
		setBackgroundColor(Color.WHITE);

		List<WallholderChoice> choices = new ArrayList<>(64);

		try
		{

			//add default
			WallholderChoice defaultChoice = new WallholderChoice();
			// A null category makes bitmapRes -1, which getLeftViewFor uses to show the "none"
			// text instead of an image.
			defaultChoice.priceString = "-";
			defaultChoice.name = context.getResources().getString(R.string.wall_holder_none);
			defaultChoice.category = null;
			defaultChoice.bitmapRes = getBitmapResForWallholder(defaultChoice.category);

			choices.add(defaultChoice);
			for (AddOn addOn : getWallHoldersFor(provider, userChoices.getArticleId()))
			{
				WallholderChoice entry = new WallholderChoice();
				// The first wall-holder category of the add-on wins. getWallHoldersFor only
				// returns add-ons that have one, so a category is found here.
				for (AddonCategory category : provider.getAddonCategories(addOn.getId()))
				{
					if (AddonCategory.isWallHolder(category))
					{
						entry.category = category;
						break;
					}
				}
				entry.bitmapRes = getBitmapResForWallholder(entry.category);
				entry.name = getStringForWallholder(context, addOn);
				entry.descriptionHeader = getDescriptionHeaderForWallholder(entry.category, context);
				entry.descriptionText = getDescriptionTextForWallholder(entry.category, context);
				// The price is the first entry of the base price list in the provider's currency,
				// so an empty list throws IndexOutOfBoundsException.
				entry.priceString = Formatter.formatMoney(context, Money.moneyOf(provider.getCurrency(), addOn.getBasePrices().getPrices().get(0).getPrice()), Asterisks.LEVEL_ONE, true);
				choices.add(entry);
			}

		} catch (EntityNotFoundException e)
		{
			// Lookup failures here abort construction as an unchecked exception, unlike
			// getWallHoldersFor, which only prints them.
			throw new RuntimeException(e);
		}

		mChoices = choices.toArray(new WallholderChoice[choices.size()]);

		mList.setAdapter(new ViewItemAndList.Adapter<WallholderChoice>()
		{
			@Nullable
			@Override
			public View getRightHeader()
			{
				return null;
			}

			@Nullable
			@Override
			public View getRightFooter()
			{
				// The footer carries the price disclaimer for the selected material.
				return PriceDisclaimer.createPricedisclaimerFootnoteView(context, userChoices.getMaterial());
			}

			@Override
			public View getLeftViewForNothing(View convertView)
			{
				// A recycled view is reused only if it is a TextView. Styling is applied only when
				// a new one is made, but the text is set on every call.
				TextView text = convertView instanceof TextView ? (TextView) convertView : null;
				if (text == null)
				{
					text = new TextView(context);
					text.setBackgroundColor(getContext().getResources().getColor(R.color.size_visualization_bg));
					int padding = UIProperties.dipToPix(20);
					text.setPadding(padding, padding, padding, padding);
					text.setGravity(Gravity.CENTER);
					text.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? R.style.TextAppearance_LargeGray : R.style.TextAppearance_MediumGray);
				}
				text.setText(R.string.pl_product_photoscreen_dialog_wall_mount_please_choose);
				return text;
			}

			@Override
			public View getLeftViewFor(View convertView, int position)
			{
				// Only a null category gives -1 from getBitmapResForWallholder, so this branch
				// covers every entry except the "none" one.
				if (mChoices[position].bitmapRes != -1)
				{
					WallholderChoice item = mChoices[position];
					// Any RelativeLayout passed in is reused; otherwise choose_wallholder is
					// inflated without a parent.
					RelativeLayout layout = convertView instanceof RelativeLayout ? (RelativeLayout) convertView : (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.choose_wallholder, null);
					((ImageView) layout.findViewById(R.id.image)).setImageResource(item.bitmapRes);
					((TextView) layout.findViewById(R.id.subtitle)).setText(item.descriptionText);
					return layout;
				} else
				{
					TextView text = convertView instanceof TextView ? (TextView) convertView : null;
					if (text == null)
					{
						text = new TextView(context);
						text.setBackgroundColor(getContext().getResources().getColor(R.color.size_visualization_bg));
						int padding = UIProperties.dipToPix(20);
						text.setPadding(padding, padding, padding, padding);
						text.setGravity(Gravity.CENTER);
						text.setTextAppearance(context, R.style.TextAppearance_MediumGray);
					}
					text.setText(R.string.wall_holder_none);
					return text;
				}
			}

			@Override
			public View getRightViewFor(View convertView, final int position)
			{
				final Context context1 = context;
				// The first lambda builds a padded ViewItemAndPrice. The second fills it with the
				// name and price of mChoices[position].
				return Common.createListItemWithSeparator(context1, convertView, () ->
				{
					final ViewItemAndPrice itemAndPrice = new ViewItemAndPrice(context1);
					itemAndPrice.setPadding(UIProperties.GetMargin() + UIProperties.GetPadding(), UIProperties.GetPadding(), UIProperties.GetMargin() + UIProperties.GetPadding(), UIProperties.GetPadding());
					itemAndPrice.setBackgroundResource(R.drawable.list_item_background);
					return itemAndPrice;
				}, view ->
				{
					WallholderChoice choice = mChoices[position];
					view.setContent(choice.name, choice.priceString);
				});
			}

			@Override
			public WallholderChoice getItem(int position)
			{
				return mChoices[position];
			}

			@Override
			public int getCount()
			{
				return mChoices.length;
			}
		});
		mList.setOnChoice(new ViewItemAndList.OnChoice<WallholderChoice>()
		{
			@Override
			public void onChoice(@Nullable WallholderChoice item)
			{
				// A null item clears the wall holder. Both branches update userChoices before the
				// callback runs, so the callback sees the stored value.
				if (item != null)
				{
					userChoices.setWallholder(item.category);
					if (mOnChoice != null)
					{
						mOnChoice.apply(item.category);
					}
				} else
				{
					userChoices.setWallholder(null);
					if (mOnChoice != null)
					{
						mOnChoice.apply(null);
					}
				}
			}
		});

		// Entries are matched by reference on the enum. Example: a stored WallHolderBored selects
		// the entry with that category; if no add-on has it, nothing is preselected.
		if (userChoices.getWallholder() != null)
		{
			for (WallholderChoice choice : mChoices)
			{
				if (choice.category == userChoices.getWallholder())
				{
					mList.setSelectedItem(choice);
					break;
				}
			}
		}

	}

	/**
	 * Collects the article's add-ons that have a wall-holder category and sorts them ascending by
	 * first base price. There is no break after adding, so an add-on is added once for each
	 * wall-holder category it has. A lookup failure is printed, and the add-ons gathered so far
	 * are still returned.
	 */
	public static AddOn[] getWallHoldersFor(ArticleProvider provider, int articleId)
	{
		List<AddOn> addOns = new ArrayList<>();
		try
		{
			for (AddOn addOn : provider.getAddOnByArticle(articleId))
			{
				for (AddonCategory category : provider.getAddonCategories(addOn.getId()))
				{
					if (AddonCategory.isWallHolder(category))
					{
						addOns.add(addOn);
					}
				}
			}
		} catch (EntityNotFoundException e)
		{
			e.printStackTrace();
		}

		Collections.sort(addOns, new Comparator<AddOn>()
		{
			@Override
			public int compare(AddOn object1, AddOn object2)
			{
				// Compares the first base prices. Example: prices 500 and 300 sort as 300, then
				// 500.
				return new Integer(object1.getBasePrices().getPrices().get(0).getPrice()).compareTo(object2.getBasePrices().getPrices().get(0).getPrice());
			}
		});
		return addOns.toArray(new AddOn[addOns.size()]);
	}

	/**
	 * Holds one row's display values; bitmapRes -1 means the entry has no image.
	 */
	static class WallholderChoice
	{
		String name;
		AddonCategory category;
		int bitmapRes;
		String descriptionHeader;
		String descriptionText;
		String priceString;
	}

	/**
	 * Four known product classes get localized labels; any other class falls back to the add-on's
	 * editor name.
	 */
	private static String getStringForWallholder(Context context, AddOn addon)
	{
		switch (addon.getProductClass())
		{
		case "WH12":
			return context.getString(R.string.wall_holder_edgewise);
		case "WH2":
			return context.getString(R.string.wall_holder_bored);
		case "WH3":
			return context.getString(R.string.wall_holder_metal_plate);
		case "WH6":
			return context.getString(R.string.wall_holder_alu);
		default:
			return addon.getEditorName();
		}
	}

	/**
	 * A null category or one not listed gives an empty header.
	 */
	private static String getDescriptionHeaderForWallholder(AddonCategory category, Context context)
	{
		if (category == null)
		{
			return "";
		}

		switch (category)
		{
		case WallHolderAluminium:
			return context.getString(R.string.pl_product_photoscreen_dialog_wall_mount_aluminium_bars_title);
		case WallHolderBored:
			return context.getString(R.string.pl_product_photoscreen_dialog_wall_mount_drill_title);
		case WallHolderEdgeWise:
			return context.getString(R.string.pl_product_photoscreen_dialog_wall_mount_clamp_title);
		case WallHolderMetalPlate:
			return context.getString(R.string.pl_product_photoscreen_dialog_wall_mount_mirror_plates_title);
		default:
			return "";
		}
	}

	/**
	 * As with the header, a null category or one not listed gives an empty text.
	 */
	private static String getDescriptionTextForWallholder(AddonCategory category, Context context)
	{
		if (category == null)
		{
			return "";
		}

		switch (category)
		{
		case WallHolderAluminium:
			return context.getString(R.string.pl_product_photoscreen_dialog_wall_mount_aluminium_bars_description);
		case WallHolderBored:
			return context.getString(R.string.pl_product_photoscreen_dialog_wall_mount_drill_description);
		case WallHolderEdgeWise:
			return context.getString(R.string.pl_product_photoscreen_dialog_wall_mount_clamp_description);
		case WallHolderMetalPlate:
			return context.getString(R.string.pl_product_photoscreen_dialog_wall_mount_mirror_plates_description);
		default:
			return "";
		}
	}

	/**
	 * Stores the callback called after each choice; null switches the callback off.
	 */
	public void setOnChoice(Procedure<AddonCategory> onChoice)
	{
		mOnChoice = onChoice;
	}

	/**
	 * Returns null both when nothing is selected and when the "none" entry is selected.
	 */
	@Nullable
	public AddonCategory getSelection()
	{
		WallholderChoice item = mList.getSelectedItem();
		if (item == null)
		{
			return null;
		}
		return item.category;
	}

	/**
	 * True only when at least one wall-holder add-on was found, since index 0 is always the "none"
	 * entry.
	 */
	public boolean hasChoices()
	{
		return mChoices.length > 1;
	}

	/**
	 * A null category gives -1. The four known categories give product images, and any other
	 * category gives a clear icon.
	 */
	public static int getBitmapResForWallholder(AddonCategory category)
	{
		if (category == null)
		{
			return -1;
		}

		int drawbaleId = -1;
		switch (category)
		{
		case WallHolderAluminium:
			drawbaleId = R.drawable.prod_wb_whalt_schiene;
			break;
		case WallHolderBored:
			drawbaleId = R.drawable.prod_wb_whalt_schraub;
			break;
		case WallHolderEdgeWise:
			drawbaleId = R.drawable.prod_wb_whalt_klemm;
			break;
		case WallHolderMetalPlate:
			drawbaleId = R.drawable.prod_wb_whalt_blech;
			break;
		default:
			drawbaleId = R.drawable.ic_clear_black_48dp;
			break;
		}
		return drawbaleId;
	}
}
