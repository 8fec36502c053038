/*
 * Shows a list of items on the right side of a split view and a detail view for the selected item
 * on the left. A caller-supplied Adapter provides the row views, the left view for an item or for
 * no selection, and an optional header and footer around the list. setAdapter must run before any
 * selection or click, since those read mAdapter directly. A row click or setSelectedItem checks
 * the row in single-choice mode and runs mOnItemSelected. That rebuilds the left side, passing the
 * current left view for reuse, and reports the item, or null, to the OnChoice listener.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.brilaro.cewe.applib.core.R;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import std.Procedure;

public class ViewItemAndList<ItemType> extends SplitView23 {
    /**
     * Field initializers run after super(c), so getContext() already returns the context here.
     */
    private ListView        mList = new ListView(getContext());
    private Adapter<ItemType>  mAdapter;
    private OnChoice<ItemType> mOnChoice;

    private ViewHeaderContentFooter mRightColumn;
    private Procedure<Integer> mOnItemSelected;

    public static <ItemType> ViewItemAndList<ItemType> create(Context c, Adapter<ItemType> a, @Nullable OnChoice<ItemType> choice) {
        ViewItemAndList<ItemType> ret = new ViewItemAndList<>(c);
        ret.setAdapter(a);
        ret.setOnChoice(choice);
        return ret;
    }

    public ViewItemAndList(Context c) {
        super(c);

        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mList.setClipToPadding(false);
        // Bottom padding is three times the dimension. With clipping to padding off, rows scroll
        // through that padded space instead of stopping short of it.
        mList.setPadding(0,0,0,c.getResources().getDimensionPixelSize(R.dimen.disclaimer_padding_vertical) * 3);
        mRightColumn = new ViewHeaderContentFooter(c);
        setRightSideContent(mRightColumn);
        mRightColumn.setContent(mList);

        mOnItemSelected = new Procedure<Integer>() {
            @Override
            public @NotNull
            void apply(@NotNull Integer i) {
                // The range check also sends -1 from setSelectedItem(null), or any position
                // outside the adapter, down the no-selection path.
                if (i >= 0 && i < mAdapter.getCount()) {
                    setLeftSideContent(mAdapter.getLeftViewFor(getLeftSideContent(), i));
                    if (mOnChoice != null) {
                        mOnChoice.onChoice(mAdapter.getItem(i));
                    }
                } else {
                    setLeftSideContent(mAdapter.getLeftViewForNothing(getLeftSideContent()));
                    if (mOnChoice != null) {
                        mOnChoice.onChoice(null);
                    }
                }
            }
        };

        //noinspection Convert2Lambda
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mList.setItemChecked(position, true);
                mOnItemSelected.apply(position);
            }
        });
    }

    public void setAdapter(@NotNull final Adapter<ItemType> adapter) {
        mAdapter = adapter;
        mRightColumn.setHeader(mAdapter.getRightHeader());
        mRightColumn.setFooter(mAdapter.getRightFooter());
        setLeftSideContent(mAdapter.getLeftViewForNothing(null));

        // The wrapper reads mAdapter on every call instead of keeping its own data. It uses the
        // position as a stable id and has a single view type, so a non-null convertView handed to
        // getRightViewFor is a row built by an earlier call to it.
        mList.setAdapter(new ListAdapter() {
            @Override
            public int getCount() {
                if (mAdapter != null) {
                    return mAdapter.getCount();
                } else {
                    return 0;
                }
            }

            @Override
            public Object getItem(int position) {
                if (mAdapter != null) {
                    return mAdapter.getItem(position);
                } else {
                    return null;
                }
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (mAdapter != null) {
                    return mAdapter.getRightViewFor(convertView, position);
                } else {
                    return null;
                }
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public boolean isEmpty() {
                return mAdapter == null || mAdapter.getCount() == 0;
            }

            // Observers are not recorded; nothing in this class reports data changes to the list.
            @Override
            public void registerDataSetObserver(DataSetObserver observer) {

            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {

            }

            @Override
            public boolean areAllItemsEnabled() {
                return true;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        });
    }

    public void setOnChoice(@Nullable OnChoice<ItemType> onChoice) {
        mOnChoice = onChoice;
    }

    @Nullable
    public ItemType getSelectedItem() {
        // Reads the checked position, which matches the row set by setItemChecked in single choice
        // mode.
        Integer i = mList.getCheckedItemPosition();
        // getCheckedItemPosition returns -1 when no row is checked, which fails this check and
        // yields null.
        if (i >= 0 && i < mAdapter.getCount()) {
            return mAdapter.getItem(i);
        }
        return null;
    }

    public void setSelectedItem(@Nullable ItemType item) {
        if (item == null) {
            // The left side is set here and again inside mOnItemSelected, which also reports null
            // to OnChoice. The list's checked row is left as it is.
            setLeftSideContent(mAdapter.getLeftViewForNothing(getLeftSideContent()));
            mOnItemSelected.apply(-1);
            return;
        }

        for (int i = 0; i < mAdapter.getCount(); i++) {
            // Matches by identity, not equals, and stops at the first match. An item not present
            // in the adapter throws.
            if (mAdapter.getItem(i) == item) {
                mList.setItemChecked(i, true);
                mOnItemSelected.apply(i);
                return;
            }
        }
        throw new RuntimeException("No such item");
    }


    /**
     * recycle is the view currently shown in that place, or null, and the implementation may reuse
     * or ignore it.
     */
    public interface Adapter<ItemType> {
        View getLeftViewFor(View recycle, int position);

        View getLeftViewForNothing(View recycle);

        View getRightViewFor(View recycle, int position);

        int getCount();

        ItemType getItem(int position);

        @Nullable View getRightHeader();
        @Nullable View getRightFooter();
    }



    public interface OnChoice<ItemType>{
        void onChoice(@Nullable ItemType item);
    }

}
