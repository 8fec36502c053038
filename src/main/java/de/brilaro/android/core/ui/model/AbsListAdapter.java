package de.brilaro.android.core.ui.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter whose items may be expanded and whose views may be built off the main thread.
 */
public abstract class AbsListAdapter<Type> extends BaseAdapter {
    public abstract boolean isItemExpandable(int position);

    /**
     * @return true if the item changed its state
     */
    public abstract boolean expandContractItem(int position);

    public abstract View getViewInThread(int position, View convertView, ViewGroup parent);
}
