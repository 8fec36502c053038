/*
 * Builds a store-search screen: a search bar with place autocomplete at the top, a list of store
 * results below it, a dimming wait overlay, and an optional bottom sheet that shows the chosen
 * store. Picking a suggestion or pressing enter runs a search through the list adapter, but only
 * after search(LocationQuery) has stored a query. Each adapter change clears the selection, hides
 * the wait overlay, shows the search bar and, after a valid search with no result, opens a dialog.
 * Tapping a row stores the chosen store for getSelectedStore and, when a bottom sheet exists,
 * opens the sheet for that store.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete.DelayAutoCompleteTextView;
import de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete.PlaceAutocompleteAdapter;
import de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete.ViewIconBox;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.Locale;

import javax.annotation.Nullable;

import std.Optional;
import std.Procedure;
import std.concurrent.Exec;

public class ViewLocationFinderSimpleList extends CoordinatorLayout {
    private static final int DIP_SIZE_UNSPECIFIED = 200 /*dp*/;


    private final AdapterLocationSearch mAdapter;
    private final ViewIconBox<DelayAutoCompleteTextView> mSearchBar;
    private final ListView mListView;
    protected View mWaitFadeLayer;
    protected ViewPleaseWait mViewPleaseWait;
    private Locale mFilterLocale;
    @Nullable
    private StoreLocation mSelectedMarkerLocation;
    private AbsExtraBottomView mExtraBottomView;
    @Nullable
    private LocationQuery mQuery;
    /**
     * Field initializers run after super(context), so getContext() is already valid here. The same
     * client feeds autocomplete and the place-ID search.
     */
    private final PlacesClient mGoogleApiClient = Places.createClient(getContext());
    private Runnable mOnNoStoresFoundCallback;

    public ViewLocationFinderSimpleList(Context context, @Nullable Locale locale, Procedure<Optional<StoreLocation>> procedure, int padding_bottom,
                                        AbsExtraBottomView extraBottomView, Runnable onNoStoresFoundCallback, boolean filterLocale) {
        super(context);
        mOnNoStoresFoundCallback = onNoStoresFoundCallback;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        mExtraBottomView = extraBottomView;

        // Only when filterLocale is set does this take the locale from the XTCI client data. Its
        // country restricts the autocomplete; otherwise mFilterLocale stays null and no country
        // filter is passed.
        if (filterLocale) {
            mFilterLocale = ((AbsApplicationCewe) getContext().getApplicationContext()).getCEWEModuleManager().getModule(CWMXTCIService.class).getConfigurationAbstraction().getXTCIClientData().getLocale();
        }
        mAdapter = new AdapterLocationSearch(context, locale);
        // Both onChanged and onInvalidated lead to the same refresh, so any adapter update ends
        // the wait state.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                onAdapterRefresh();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                onAdapterRefresh();
            }

            private void onAdapterRefresh() {
                datasetInvalidated();
                hideWait();
                // The search bar starts INVISIBLE, so it only appears after the first adapter
                // refresh.
                mSearchBar.setVisibility(VISIBLE);
            }
        });

        PlaceAutocompleteAdapter autoComAdapter = new PlaceAutocompleteAdapter(getContext(),
                mGoogleApiClient, null, mFilterLocale != null ? mFilterLocale.getCountry() : null);

        mSearchBar = new ViewIconBox<>(getContext(), new DelayAutoCompleteTextView(getContext()));
        mSearchBar.getChild().setAdapter(autoComAdapter);
        mSearchBar.setBackgroundResource(R.drawable.bg_autocomplete);
        mSearchBar.getChild().setSingleLine(true);
        mSearchBar.getChild().setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mSearchBar.getChild().setHint(R.string.locfinder_search);
        mSearchBar.getChild().setHintTextColor(Color.parseColor("#D1D1D1"));

        // A chosen suggestion is searched by its place ID rather than by the typed text.
        mSearchBar.getChild().setOnItemClickListener( (parent, view, position, id) -> {
            if (mQuery != null) {
                AutocompletePrediction prediction = autoComAdapter.getItem(position);
                mAdapter.search(mGoogleApiClient, mQuery, prediction.getPlaceId());
                closeKeyboard(mSearchBar.getChild());
            }
        });
        mSearchBar.getChild().setOnEditorActionListener( (v, actionId, event) -> {
            // && binds tighter than ||, so this reads (event non-null and Enter) or DONE or NEXT.
            // Returning false still lets the default editor action run.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                if (mQuery != null) {
                    mAdapter.search(mQuery, mSearchBar.getChild().getText().toString());
                    closeKeyboard(mSearchBar.getChild());
                }
            }
            return false;
        });
        mSearchBar.setVisibility(INVISIBLE);
        content.addView(mSearchBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mListView = new ListView(getContext());
        mListView.setBackgroundColor(Color.WHITE);
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // selectLocation keeps only the new item. The previous selection is passed but not used.
        mListView.setOnItemClickListener( (parent, view, position, id)-> {
            StoreLocation item = mAdapter.getItem(position).getStoreLocation();
            selectLocation(mSelectedMarkerLocation, item);
            if (mExtraBottomView != null) {
                configureExtraBottomView(item);
            }
        });
        content.addView(mListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        setBackgroundColor(Color.WHITE);
        mWaitFadeLayer = new View(getContext());
        // Consuming every touch stops taps from reaching the list beneath while the overlay is
        // shown.
        mWaitFadeLayer.setOnTouchListener( (v, event) -> true);
        mWaitFadeLayer.setOnClickListener( v -> {});
        // Translucent black, with alpha 0x66 out of 0xFF.
        mWaitFadeLayer.setBackgroundColor(0x66000000);
        content.addView(mWaitFadeLayer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        mViewPleaseWait = new ViewPleaseWait(getContext());
        mViewPleaseWait.setText(getContext().getResources().getString(R.string.locfinder_retrieving_location));
        mViewPleaseWait.setTextColor(Color.WHITE);
        mViewPleaseWait.setOnTouchListener( (v, event) -> true);
        mViewPleaseWait.setOnClickListener( v -> {});
        content.addView(mViewPleaseWait);
        addView(content);
        if (mExtraBottomView != null) {
            LayoutParams fabPos =
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // The behavior is set on the CoordinatorLayout params, and BottomSheetBehavior.from
            // reads it back from those params. The view must therefore be added with fabPos first.
            fabPos.setBehavior(new BottomSheetBehavior());
            addView(mExtraBottomView, fabPos);
            mExtraBottomView.setParentBottomSheetBehavior(BottomSheetBehavior.from(mExtraBottomView));
        }
        // The view starts in the waiting state until the adapter first reports a change.
        showWait();
    }

    private void configureExtraBottomView(StoreLocation item) {
        BottomSheetBehavior mParentBottomSheetBehavior = mExtraBottomView.getParentBottomSheetBehavior();
        // Orientation is read once per selection, and both listeners use this snapshot.
        boolean landscape = UtilOrientation.isDeviceInLandscapeMode(UIController.getInstance(getContext()));
        mExtraBottomView.setOnCloseListener( () -> {
            if (landscape) {
                mListView.setVisibility(VISIBLE);
            }
        });

        // In landscape the list is hidden while the sheet is open and shown again on close.
        // Opening also passes the tapped store to the sheet.
        mExtraBottomView.setOnOpenListener( () -> {
            if (landscape) {
                mListView.setVisibility(GONE);
            }
            mExtraBottomView.onStoreSelected(item);
        });

        mExtraBottomView.setBottomSheetCallback(
                new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        requestLayout();
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                        // slideOffset moves from 0 toward 1 as the sheet expands, so the search
                        // bar fades out. For example, 0.75 gives alpha 0.25.
                        mSearchBar.animate().alpha(1f - slideOffset);
                    }
                });
        // When collapsed, the sheet simply opens. When expanded, it closes and reopens 100 ms
        // later so the open listener passes the new store. In other states, such as dragging,
        // nothing happens.
        if (mParentBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            mExtraBottomView.openView();
        }else
            if (mParentBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED){
                mExtraBottomView.closeView();
                postDelayed( ()-> mExtraBottomView.openView(), 100);
            }
    }

    protected void showWait() {
        // Bringing the overlay to front and then the spinner keeps the spinner above the overlay
        // and both above the list.
        mWaitFadeLayer.bringToFront();
        mWaitFadeLayer.setVisibility(VISIBLE);
        mViewPleaseWait.bringToFront();
        mViewPleaseWait.setVisibility(VISIBLE);
    }

    protected void hideWait() {
        mWaitFadeLayer.setVisibility(GONE);
        mViewPleaseWait.setVisibility(GONE);
    }

    public Optional<StoreLocation> getSelectedStore() {
        // The selection is written from UI callbacks, so reads are held to the main thread.
        Exec.assertMainThread();
        if (mSelectedMarkerLocation != null) {
            return Optional.some(mSelectedMarkerLocation);
        }
        return Optional.none();
    }

    public void search(LocationQuery query) {
        // The query is stored before searching so the search-bar listeners can reuse it for later
        // searches.
        mQuery = query;
        mAdapter.search(getContext(), query);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST height becomes EXACTLY at the same size, so the layout fills the space it is
        // offered instead of wrapping. For example, AT_MOST 800px becomes EXACTLY 800px. EXACTLY
        // and UNSPECIFIED pass through unchanged.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST
                        ? MeasureSpec.makeMeasureSpec(
                        MeasureSpec.getSize(heightMeasureSpec),
                        MeasureSpec.EXACTLY)
                        : heightMeasureSpec);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }



    private void selectLocation(@Nullable final StoreLocation previous, @Nullable final StoreLocation nextLocation) {
        mSelectedMarkerLocation = nextLocation;
    }

    /**
     * Returns closeView's result when a bottom sheet exists, and false otherwise.
     */
    public boolean closeExtraView() {
        if (mExtraBottomView != null) {
            return mExtraBottomView.closeView();
        } else {
            return false;
        }
    }

    private void datasetInvalidated() {
        // Old positions and the stored store may refer to the previous results, so both are
        // cleared on every refresh.
        mListView.setSelection(-1);
        mListView.clearChoices();
        mSelectedMarkerLocation = null;
        if (mAdapter != null) {
            if (mAdapter.hasFinishedValidSearchWithoutResult()) {
                // tell user that no stores near location were found and ask for new search
                Dlg.buildMessage(getContext()).setMessage(R.string.locfinder_no_stores_nearby).addButton(TextRes.from(R.string.locfinder_new_search), Dialog::dismiss).addButtonClose(dialog -> {
                    dialog.dismiss();
                    // The keyboard is closed only when a no-stores callback was given; otherwise
                    // the close button just dismisses the dialog.
                    main.runNow( () -> {
                        if (mOnNoStoresFoundCallback != null) {
                            closeKeyboard(mSearchBar.getChild());
                            mOnNoStoresFoundCallback.run();
                        }
                    });
                }).create().show();
            }
        }
    }

    private void closeKeyboard(View view) {
        // Hides the soft keyboard attached to the given view's window token.
        UtilsAndroid.closeKeyboard(getContext(), view.getWindowToken());
    }
}
