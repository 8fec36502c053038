/*
 * Feeds a spinner with filter options from a private copy of the given array and renders both the
 * closed spinner and its drop-down with the same item views. Null entries act as separators: they
 * get their own view type, are disabled and are drawn from a separator layout.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import de.brilaro.cewe.applib.core.R;

import java.util.Arrays;

public class SpinnerAdapterDesignStyles extends BaseAdapter implements SpinnerAdapter {
	private FilterOption[] mMetas;

	public SpinnerAdapterDesignStyles(final FilterOption[] metas) {
		// Copies the array so later changes by the caller do not alter the spinner's entries.
		mMetas = Arrays.copyOf(metas, metas.length);
	}

	@Override
	public View getDropDownView(int position, final View convertView, final ViewGroup parent) {
		// Null entries are separators: disabled, and their view is reused whenever a view that is
		// not a design style item is recycled.
		if (mMetas[position] == null) {//separator
			if(convertView != null && !(convertView instanceof ViewDesignStyleDropdownItem)){
				return convertView;
			}

			final View res = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.spinner_adapter_design_style_separator, null);
			res.setEnabled(false);

			return res;
		} else {
			final ViewDesignStyleDropdownItem ret;
			// Recycled views of the photocount item type are reused; any other view leads to a new
			// item view.
			if (convertView instanceof ViewDesignStylePhotocountDropdownItem) {
				ret = (ViewDesignStyleDropdownItem) convertView;
			} else{
				ret = new ViewDesignStyleDropdownItem(parent.getContext());
			}
			ret.setItem(getItem(position));
			return ret;
		}
	}

	@Override
	public int getCount() {
		return mMetas.length;
	}

	@Override
	public FilterOption getItem(int position) {
		return mMetas[position];
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * The closed spinner shows the same view as the drop-down row.
	 */
	@Override
	public View getView(int position, final View convertView, final ViewGroup parent) {
		return getDropDownView(position, convertView, parent);
	}

	@Override
	public int getItemViewType(int i) {
		// Separators report view type 1, options report 0.
		if (mMetas[i] == null) {
			return 1;
		}
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return mMetas.length == 0;
	}

	@Override
	public boolean isEnabled(final int position) {
		return (mMetas[position] != null);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because separator rows are disabled.
		return false;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, which stay stable because the copied array is never replaced.
		return true;
	}

	/**
	 * No observers are kept; the entries are fixed after construction, so nothing is ever
	 * notified.
	 */
	@Override
	public void registerDataSetObserver(final DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(final DataSetObserver observer) {
	}
}
