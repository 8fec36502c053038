/*
 * Builds the account overview: an optional header with a greeting, then a list of the detail pages
 * valid for the controller. With the header, a footer showing the last store is added as well. The
 * list adapter calls DetailPage.getValidValues on every call, so its count, titles and ids follow
 * that method's current result. The last-store footer is added from a background thread that waits
 * up to one second on mSettled. A LayoutSettledChecker signals mSettled when layout settles and
 * resets it when layout changes, and attach and detach are forwarded to that checker.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.applib.core.utils.LayoutSettledChecker;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SimpleCondition;

public class ViewMyAccountOverview extends LinearLayout {

    /**
     * Open while the checker reports the layout as settled, closed again when it is not.
     */
    SimpleCondition mSettled = new SimpleCondition();
    /**
     * Forwards each settled or unsettled report to mSettled after the base handling.
     */
    LayoutSettledChecker mChecker = new LayoutSettledChecker(this) {
        @Override
        protected void onLayoutStateChanged(boolean settled) {
            super.onLayoutStateChanged(settled);
            if (settled) {
                mSettled.signal();
            } else {
                mSettled.reset();
            }
        }
    };

    public ViewMyAccountOverview(final UIController controller, final XTCIService xtci, final AdapterView.OnItemClickListener listener, boolean withHeader) {
        super(controller.getContext());
        setWillNotDraw(false);
        setOrientation(VERTICAL);
        final ListView listView;


        if (withHeader) {

            LinearLayout header = new LinearLayout(getContext());
            header.setOrientation(VERTICAL);
            final TextView title = new TextView(getContext());
            title.setText(R.string.nav_account);
            title.setTextAppearance(
                    getContext(),
                    UIProperties.IsScreenTablet() ?
                            R.style.TextAppearance_Medium : R.style.TextAppearance_SmallerMedium);

            header.addView(title);
            int padding = UIProperties.GetMargin() * 2;
            header.setPadding(padding, padding, padding, padding);
            xtci.getBillingAddressAsync().addCallback(new PostFutureCallback<Address>() {
                @Override
                protected void onCompleted(Address result) {
                    // Each successful load also forwards the address to the user-property
                    // tracking. A user without a billing address gets the greeting without a name.
                    ViewMyAccountChangeBilling.trackUserProperties(result, controller);
                    String greeting = getContext()
                            .getString(R.string.my_account_overview_greeting_text, result == null ? "" : result.getFirstname() + " " + result.getLastname());
                    title.setText(greeting);
                }

                @Override
                protected void onFailed(Throwable error) {
                    // On failure the greeting is shown without a name. Unlike the greeting view,
                    // no dialog is shown and no error hook runs here.
                    String greeting = getContext()
                            .getString(R.string.my_account_overview_greeting_text, "");
                    title.setText(greeting);
                }
            });
            addView(header);
        }
        {

            listView = new ListView(getContext());
            listView.setAdapter(
                    new BaseAdapter() {
                        @Override
                        public int getCount() {
                            // The row count equals the current number of valid pages. For example,
                            // three valid pages give three rows.
                            return ViewMyAccount.DetailPage.getValidValues(controller).size();
                        }

                        @Override
                        public String getItem(int position) {
                            // Each row's title comes from the page's string resource, resolved
                            // through the controller's resources.
                            return controller.getResources().getString(ViewMyAccount.DetailPage.getValidValues(controller).get(position).stringRes);
                        }

                        @Override
                        public long getItemId(int position) {
                            // The id is the page's enum ordinal, not the row position. If the
                            // pages with ordinals 0, 2 and 3 are valid, rows 0 to 2 get ids 0, 2
                            // and 3.
                            return ViewMyAccount.DetailPage.getValidValues(controller).get(position).ordinal();
                        }

                        @Override
                        public View getView(int position, View view, ViewGroup parent) {
                            // A new row view is built on every call, with twice the shared margin
                            // as padding.
                            ViewPriceListEntry item = new ViewPriceListEntry(controller.getContext());
                            int padding = UIProperties.GetMargin() * 2;
                            item.setPadding(padding, padding, padding, padding);
                            item.setTitle(getItem(position));
                            return item;
                        }
                    });

            listView.setOnItemClickListener(listener);
            // Single-choice mode lets the list mark one row as selected.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        }


        if (withHeader) {
            xtci.getLastStoreAsync().addCallback(new FutureCallback<StoreLocation>() {

                @Override
                public void onSuccess(final StoreLocation loc) {
                    if (loc != null) {
                        // Forked so that waiting up to a second for the layout does not block the
                        // thread that delivers the future's result.
                        Forked.fork(() -> {

                            ViewLastFilial lastFilialView = new ViewLastFilial(controller.getContext(), loc);
                            int padding = UIProperties.GetMargin() * 2;
                            lastFilialView.setPadding(padding, padding, padding, padding);

                            try {

                                // await returns false if the layout has not settled within 1000
                                // ms, and the footer is then never added. Otherwise it is added on
                                // the main thread after a further 100 ms.
                                if (mSettled.await(1000)) {
                                    //delay to finish (hopefully) the layout pass

                                    main.runDelayed(() -> listView.addFooterView(lastFilialView), 100);
                                }

                            } catch (InterruptedException e) {
                                //we are finished
                            }


                        });

                    }
                }

                @Override
                public void onFailure(final Throwable throwable) {
                    // no last store is shown
                }
            });
        }

        LayoutParams listParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        listParams.weight = 1;
        // Added after the optional header, so the list always sits below it.
        addView(listView);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The checker tracks layout only while the view is attached, so both lifecycle calls are
        // passed on to it.
        mChecker.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mChecker.onDetachedFromWindow();
    }

}
