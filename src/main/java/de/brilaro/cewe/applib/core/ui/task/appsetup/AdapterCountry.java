/*
 * List adapter that turns a list of locales into flag-and-name tiles. The constructor pairs each
 * locale with its display name from the given map and fixes the tile size and gravity. sort and
 * toTop reorder the backing list in place. getView reuses or creates an MView and fills it with
 * the flag for the locale's country code and the stored name.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.UtilCountrySelection;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AdapterCountry extends BaseAdapter {
	private List<Country> mCountries = new ArrayList<Country>();
	private int mChildWidth, mChildHeight;
	private int mGravity;
	private final Locale mLocaleSupportedLanguage;

	public AdapterCountry(Context context, List<Locale> countries, Map<Locale, String> mapLOCALE2DisplayName, Locale userLocale, int wChild, int hChild, int gravity) {
		mLocaleSupportedLanguage = userLocale;
		mGravity=gravity;


		// Every locale must have an entry in the map; a missing name throws a RuntimeException,
		// and no adapter is built.
		for (Locale locale : countries) {
			Country c = new Country();
			c.setLocale(locale);
			String s = mapLOCALE2DisplayName.get(locale);
			if (s == null) {
				throw new RuntimeException("no translation for " + locale);
			}
			c.setDisplayName(s);
			mCountries.add(c);
		}

		mChildWidth = wChild;
		mChildHeight = hChild;

	}

	@Override
	public int getCount() {
		return mCountries.size();
	}

	@Override
	public Country getItem(int position) {
		return mCountries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void sort() {
		Collections.sort(mCountries, new Comparator<Country>() {
			@Override
			public int compare(Country lhs, Country rhs) {
				// Names are compared with a Collator for the user's locale, so ordering follows
				// that language's collation rules rather than raw character codes.
				return Collator.getInstance(mLocaleSupportedLanguage).compare(lhs.getDisplayName(), rhs.getDisplayName());
			}
		});
	}

	/**
	 * Moves the first country whose country code equals cocode to index 0; if none matches, the
	 * order is unchanged.
	 */
	public void toTop(String cocode) {
		Country c = null;
		for (int i = 0; i < mCountries.size(); i++) {
			if (mCountries.get(i).getLocale().getCountry().equals(cocode)) {
				c = mCountries.remove(i);
				break;
			}
		}
		if (c != null) {
			mCountries.add(0, c);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is assumed to be an MView from an earlier call; a null one gets a new tile.
		MView view = (MView) convertView;
		if (view == null) {
			view = new MView(parent.getContext());
		}
		String cocode = mCountries.get(position).getLocale().getCountry();
		view.getImageView().setImageResource(UtilCountrySelection.getFlagResource(cocode));
		view.getTextView().setText(mCountries.get(position).getDisplayName());
		return view;
	}

	private class MView extends LinearLayout {
		private ImageView mViewImage;
		private TextView mTextView;

		public ImageView getImageView() {
			return mViewImage;
		}

		public TextView getTextView() {
			return mTextView;
		}

		/**
		 * Tile size and gravity are read from the adapter when the view is built, so every tile
		 * uses the sizes passed to the constructor.
		 */
		public MView(Context context) {
			super(context);
			setDrawingCacheEnabled(false);
			setGravity(Gravity.CENTER);
			LinearLayout ll=new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setGravity(mGravity);
			ll.setBackgroundResource(R.drawable.tile_mask_pressed_only_thicker);
			mViewImage = new ImageView(context);
			mViewImage.setDrawingCacheEnabled(false);

			mViewImage.setAdjustViewBounds(true);
			int hrzbgpad = UIProperties.GetPadding();
			mViewImage.setPadding(hrzbgpad, hrzbgpad, hrzbgpad, hrzbgpad);
			LayoutParams lpImgView=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lpImgView.gravity=Gravity.CENTER_VERTICAL;
			lpImgView.leftMargin=UIProperties.dipToPix(40,40,40,20);

			ll.addView(mViewImage,lpImgView);

			mTextView = new TextView(getContext());
			mTextView.setGravity(Gravity.CENTER_VERTICAL);

			LayoutParams lpText = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			lpText.rightMargin=UIProperties.dipToPix(4);
			ll.addView(mTextView, lpText);

			addView(ll,new LayoutParams(mChildWidth, mChildHeight));
		}


		@Override
		protected void finalize() {
			mViewImage.setImageBitmap(null);
		}
	}
}
