/*
 * Vertical panel that wraps a scrolling list backed by AdapterStackEffect. setListEffects reverses
 * the caller's list so the newest effect comes first and highlights the given append effect.
 * Tapping a row moves the highlight there and asks the IStackEffects listener to open that row's
 * effect, flagging the top row as the append entry.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;

import java.util.ArrayList;
import java.util.List;

public class StackEffects extends LinearLayout {

    private MVW_ScrollListVert mScrollList;
    private AdapterStackEffect mAdapter;
    private IStackEffects mListener;

    public StackEffects(Context context) {
        super(context);
        createUI(context);
    }

    private void createUI(Context ctx) {
        setOrientation(LinearLayout.VERTICAL);
        mScrollList = new MVW_ScrollListVert(ctx);
        mScrollList.setBackgroundColor(Color.BLACK);
        // Without clickable children, taps would not reach the clicked handler registered below.
        mScrollList.setChildrenClickable(true);
        mAdapter = new AdapterStackEffect(getContext());
        mScrollList.setAdapter(mAdapter);
        mScrollList.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener() {
            @Override
            public void onClicked(View clickedView, int clickedPos) {
                // Taps before setListener are ignored entirely, and the highlight does not move
                // either.
                if (mListener != null) {
                    // Position 0 is the top row, which after reversal holds the last element of
                    // the caller's list.
                    boolean openAppendView = clickedPos == 0 ? true : false;
                    mAdapter.setSelectedItem(clickedPos);
                    mListener.openViewEffect(mAdapter.getItem(clickedPos), openAppendView);
                }
            }
        });

        addView(mScrollList, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }


    public void setListEffects(List<FilterSettings> list, FilterSettings appendEffect) {
        // show the most recent effect on top
        List<FilterSettings> listStackFilterSettings = new ArrayList<>(list.size());
        // For example, [A, B, C] becomes [C, B, A], and the adapter then labels the rows C "3. ",
        // B "2. " and A "1. ".
        for (int i = list.size() - 1; i >= 0; i--) {
            listStackFilterSettings.add(list.get(i));
        }
        mAdapter.setList(listStackFilterSettings);
        // indexOf matches with equals; if appendEffect is not in the list it returns -1 and no row
        // is highlighted.
        mAdapter.setSelectedItem(listStackFilterSettings.indexOf(appendEffect));
    }

    public void setListener(IStackEffects listener) {
        mListener = listener;
    }

    /**
     * isAppend is true only when the tapped row is the top one, at position 0.
     */
    static interface IStackEffects {
        public void openViewEffect(FilterSettings filterSettings, boolean isAppend);
    }
}
