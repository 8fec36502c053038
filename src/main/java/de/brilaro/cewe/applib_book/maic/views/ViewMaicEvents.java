/*
 * Lists the events provided by the application's maic service as tiles. Once the layout has been
 * inflated asynchronously, setupEvents fetches the events on a background thread. It then wraps
 * them in a one-column adapter for a tall view or a two-column adapter for a wide view, and sets
 * it on the list after inflation has signalled. onLayout stores whether the view is wider than it
 * is tall and rebuilds the list when that flips. A service failure shows an empty list. Taps on
 * any tile are passed to the OnEventSelected callback that is registered when the tap happens.
 */
package de.brilaro.cewe.applib_book.maic.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.ui.views.StartscreenTilesRow;
import de.brilaro.cewe.applib_book.MaicApplication;
import de.brilaro.cewe.applib_book.maic.model.MaicEvent;
import de.brilaro.cewe.applib_book.maic.model.MaicException;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;

/**
 * Lists all events as tiles as provided by the maic service of the {@link MaicApplication}.
 */
public class ViewMaicEvents extends LoadingFrame {
    protected View mMainLayout;
    /**
     * Signalled after inflation and binding; list updates queued with then wait for it.
     */
    protected TriggerCondition mLoaded = new TriggerCondition(main::run);
    /**
     * Whether the last layout was at least as wide as it was tall; setupEvents uses it to choose
     * the adapter.
     */
    protected ConditionalBoolean mIsLandscape = new ConditionalBoolean();

    @BindView(R.id.list)
    protected ListView mList;

    protected OnEventSelected mOnEventSelected;

    /**
     * One tile per row over a fixed array. Observers are not kept, because a change of data or
     * orientation sets a whole new adapter.
     */
    private static class SingleColumnMaicEventAdapter implements ListAdapter {
        MaicEvent[] events;
        ViewMaicEvents eventsView;


        public SingleColumnMaicEventAdapter(MaicEvent[] events, ViewMaicEvents v) {
            this.events = events;
            eventsView = v;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            return events.length;
        }

        @Override
        public MaicEvent getItem(int position) {
            return events[position];
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id; this is stable because the array never changes for
            // this adapter.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public ViewMaicEvent getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because only one view type exists, so any recycled view was made by
            // this method.
            ViewMaicEvent item = (ViewMaicEvent) convertView;
            if (item == null) {
                item = new ViewMaicEvent(parent.getContext());
            }
            // Rebinding a recycled tile starts a new load, and the tile's sequence check discards
            // any load still running for its earlier event.
            item.setEvent(events[position]);


            int oneSidePadding = parent.getContext().getResources().getDimensionPixelSize(R.dimen.defaultPadding);

            item.setPadding(oneSidePadding, oneSidePadding, oneSidePadding, oneSidePadding);

            // A new listener on each bind captures this position, so a recycled tile reports its
            // current event.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, so a callback set after the adapter was installed still
                    // receives taps.
                    if (eventsView.mOnEventSelected != null) {
                        eventsView.mOnEventSelected.onEventSelected(events[position]);
                    }
                }
            });

            return item;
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
            return events == null || events.length == 0;
        }
    }


    /**
     * Groups events in pairs per row, delegating tile creation and binding to a one-column adapter
     * over the same array.
     */
    private static class TwoColumnsMaicEventAdapter implements ListAdapter {
        SingleColumnMaicEventAdapter singleColumnAdapter;


        public TwoColumnsMaicEventAdapter(MaicEvent[] events, ViewMaicEvents v) {
            singleColumnAdapter = new SingleColumnMaicEventAdapter(events, v);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            // Rounds up so that an odd count still gets a row: 5 events give 3 rows, the last with
            // only a left tile.
            return (singleColumnAdapter.getCount() + 1) / 2;
        }

        @Override
        public Object getItem(int position) {
            // Returns the row's left event, the one at index position times two.
            return singleColumnAdapter.getItem(position * 2);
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
            StartscreenTilesRow row = (StartscreenTilesRow) convertView;
            ViewMaicEvent left = null;
            ViewMaicEvent right = null;

            if (row == null) {
                // create a new row layout
                row = new StartscreenTilesRow(parent.getContext());

                // determine realworld ratio between width and height of this row and hereby assume how the
                // in-row views should have its width
                float weightLeft = ((float) parent.getHeight()) * (4f / 3) / parent.getWidth();
                row.setColumnsWeight(weightLeft);
                row.setPaddingsWeight(1 - weightLeft);
            } else {
                left = (ViewMaicEvent) row.getLeftSideView();
                right = (ViewMaicEvent) row.getRightSideView();
                // The old tiles are removed from the row first so that they can be rebound and
                // added again below.
                row.setLeftSide(null, null);
                row.setRightSide(null, null);
            }

            int maicEventIndex = position * 2;
            left = singleColumnAdapter.getView(maicEventIndex, left, row);
            ViewGroup.LayoutParams lp = left.getLayoutParams();

            row.setLeftSide(left, lp);
            // When the count is odd, the last row has no right event and its right side is
            // cleared.
            if (maicEventIndex + 1 < singleColumnAdapter.getCount()) {
                right = singleColumnAdapter.getView(maicEventIndex + 1, right, row);
                lp = right.getLayoutParams();

                row.setRightSide(right, lp);
            } else {
                row.setRightSide(null, null);
            }

            return row;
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
            return singleColumnAdapter.isEmpty();
        }
    }

    public ViewMaicEvents(@NonNull Context context) {
        this(context, null);
    }

    public ViewMaicEvents(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewMaicEvents(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflate layout and init widgets
     */
    private void init() {
        // Inflation runs asynchronously; the list can only be filled after mLoaded has been
        // signalled.
        UIController.asyncViewInit(() -> {
            mMainLayout = LayoutInflater.from(getContext()).inflate(R.layout.view_maic_events, this, false);
            ButterKnife.bind(this, mMainLayout);
            mLoaded.signal();
            // Called after the signal, so the adapter that setupEvents queues can be set right
            // away.
            setupEvents();
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // A square view counts as wide and gets two columns.
        boolean newWidthIsBigger = right - left >= bottom - top;

        Boolean oldWidthIsBigger = null;
        // The read of the old value and its reset happen together under the lock.
        synchronized (mIsLandscape) {
            try {
                // The isSet check keeps get from being called while no value is stored yet, as on
                // the first layout.
                if (mIsLandscape.isSet()) {
                    oldWidthIsBigger = mIsLandscape.get();
                }
            } catch (InterruptedException e) {
                // ok
            }
            mIsLandscape.reset();
        }

        mIsLandscape.set(newWidthIsBigger);

        // Rebuilds only when the orientation flips between two layouts, not on the first one or on
        // a plain resize.
        if (oldWidthIsBigger != null && oldWidthIsBigger != newWidthIsBigger) {
            // it changed! => recreate
            setupEvents();
        }

    }

    private Thread mSetupEvents;

    public synchronized void setupEvents() {

        switchToLoadingView();

        // Each call hands over the previous thread so that the new run takes its place.
        mSetupEvents = ThreadUtils.switchThread(mSetupEvents, () -> {
            try {
                // The application context must be a MaicApplication, otherwise this cast throws.
                MaicEvent[] events = ((MaicApplication) (getContext().getApplicationContext())).getMaicService().getEvents();

                ListAdapter adp;

                // Uses the orientation that onLayout stored, and this sits inside the try that
                // catches InterruptedException.
                if (mIsLandscape.get()) {
                    adp = new TwoColumnsMaicEventAdapter(events, this);
                } else {
                    adp = new SingleColumnMaicEventAdapter(events, this);
                }

                // Both the adapter and the switch to the main layout wait until inflation has
                // bound mList.
                mLoaded.then(() -> {
                    mList.setAdapter(adp);
                    switchToView(mMainLayout, null);
                });
            } catch (MaicException e) {
                // A service failure shows the main layout with an empty event list.
                mLoaded.then(() -> {
                    mList.setAdapter(new SingleColumnMaicEventAdapter(new MaicEvent[0], this));
                    switchToView(mMainLayout, null);
                });
            } catch (InterruptedException e) {
                // ok
            }
        });
    }

    /**
     * Receives the event of the tile that was tapped.
     */
    public interface OnEventSelected {
        void onEventSelected(MaicEvent maicEvent);
    }

    public void setOnEventSelected(OnEventSelected onEventSelected) {
        this.mOnEventSelected = onEventSelected;
    }

}
