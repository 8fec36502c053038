/*
 * Shows the partner key accounts for one country in a selectable list. A header shows the selected
 * country's flag and translated name and opens country selection when tapped. A footer carries an
 * optional "show more" link and a link for entering a partner code. While the limit is on and
 * there are more than 12 accounts, only the first 12 reach the adapter; tapping "show more" turns
 * the limit off, hides the link and hands the full list to the adapter. The adapter receives mExec
 * for its asynchronous work.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.IActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.UtilCountrySelection;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.model.Keyaccount;
import de.brilaro.core.concurrent.ListeningExecutorService;

import java.util.List;

/**
 * Partner-Selection View
 */
public class ViewPartnerChooseByList extends AbsViewListSelection<Keyaccount>
{

    /**
     * Full account list in caller order; the limit shows a prefix of it.
     */
    final List<Keyaccount> mAccounts;
    private ListeningExecutorService mExec;
    private boolean mAccountLimitEnabled;
    /**
     * The limit is strict: 13 or more accounts are cut to 12, while exactly 12 are shown in full.
     */
    private final int mAccountLimit = 12;
    private LinearLayout mFooter;
    private TextView mAccountLimitView;
    private TextView mPartnerCodeEntryView;

    public ViewPartnerChooseByList(UIController controller, Context context, List<Keyaccount> accounts,
                                   ListeningExecutorService exec, KeyaccountGroupProvider.Entry selectedEntry,
                                   boolean accountLimitEnabled, View.OnClickListener countrySelectionListener,
                                   View.OnClickListener clickListenerPartnerCodeEntryView)
    {
        // Shown as a popup on tablets.
        super(controller, context, UIProperties.IsScreenTablet(), false, true, false);
        CWResourcesFactory phResources = ((IActivityCewe)
                context).getCEWE().getModule(CWMResources
                .class).getFactory();

        mTextSub.setText(R.string.dialog_choose_partner_msg);

        setupCountryChangeView(context, selectedEntry, phResources, countrySelectionListener);

        // Assigned before hasAccountsLimited is first called below, since it reads both mAccounts
        // and mAccountLimitEnabled.
        mAccounts = accounts;
        mExec = exec;
        mAccountLimitEnabled = accountLimitEnabled;

        mFooter = new LinearLayout(context);
        mFooter.setOrientation(LinearLayout.VERTICAL);
        int padding = UIProperties.GetPadding();
        mFooter.setPadding(padding, padding, padding, padding);
        mFooter.setGravity(Gravity.CENTER);

        // The footer is attached to the list first, and the links are added to it afterwards.
        mViewList.setViewFooter(mFooter);

        // The "show more" link is created only when the list starts out limited; otherwise
        // mAccountLimitView stays null.
        if (hasAccountsLimited())
        {
            setupShowMorePartners();
        }

        setupPartnerCodeEntry(clickListenerPartnerCodeEntryView);
    }

    private void setupCountryChangeView(Context context, KeyaccountGroupProvider.Entry selectedEntry, CWResources phResources, View.OnClickListener clickListenerCountryChange)
    {
        mExtraContent.setOrientation(LinearLayout.HORIZONTAL);
        // The whole header row, flag and label, forwards taps to the country-selection listener.
        mExtraContent.setOnClickListener(clickListenerCountryChange);

        ImageView imgFlag = new ImageView(context);
        imgFlag.setDrawingCacheEnabled(false);
        imgFlag.setAdjustViewBounds(true);
        imgFlag.setMaxHeight(UIProperties.dipToPix(50));

        int padding20 = UIProperties.GetPadding();
        imgFlag.setPadding(padding20, padding20, padding20, padding20);
        // The flag is chosen by the country code of the selected entry's locale, for example "FR"
        // for a French locale.
        imgFlag.setImageResource(UtilCountrySelection.getFlagResource(selectedEntry.getLocale().getCountry()));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        mExtraContent.addView(imgFlag, layoutParams);

        TextView lblCountry = new TextView(getContext());
        lblCountry.setGravity(Gravity.CENTER_VERTICAL);
        lblCountry.setTextColor(getResources().getColor(R.color.href));
        lblCountry.setMaxHeight(UIProperties.dipToPix(50));

        // The country name is translated into the app's active locale.
        lblCountry.setText(UtilCountrySelection.translate(selectedEntry.getLocale(), UtilCountrySelection.getActiveLocale(context), phResources));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mExtraContent.addView(lblCountry, params);
    }

    private void setupShowMorePartners()
    {
        int padding20 = UIProperties.dipToPix(22);

        mAccountLimitView = new TextView(getContext());
        mAccountLimitView.setOnClickListener((v)->{
            setAccountLimitEnabled(false);
        });
        mAccountLimitView.setTextColor(getResources().getColor(R.color.href));
        mAccountLimitView.setText(R.string.view_partner_show_more);
        mAccountLimitView.setPadding(padding20, padding20, padding20, padding20);
        mAccountLimitView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mFooter.addView(mAccountLimitView, params);
    }

    private void setupPartnerCodeEntry(View.OnClickListener clickListenerPartnerCodeEntryView)
    {
        int padding20 = UIProperties.dipToPix(22);

        mPartnerCodeEntryView = new TextView(getContext());
        mPartnerCodeEntryView.setOnClickListener(clickListenerPartnerCodeEntryView);
        mPartnerCodeEntryView.setTextColor(getResources().getColor(R.color.href));
        mPartnerCodeEntryView.setText(R.string.partnercode_enter_code_description);
        mPartnerCodeEntryView.setPadding(padding20, padding20, padding20, padding20);
        mPartnerCodeEntryView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mFooter.addView(mPartnerCodeEntryView, params);
    }

    private boolean hasAccountsLimited()
    {
        // With the limit on, 15 accounts give true; 12 accounts, or the limit off, give false.
        return mAccountLimitEnabled && mAccountLimit < mAccounts.size();
    }

    private List<Keyaccount> getActiveAccounts()
    {
        if (!hasAccountsLimited())
        {
            return mAccounts;
        }

        // Returns a view of the first 12 entries of mAccounts, not a copy.
        return mAccounts.subList(0, mAccountLimit);
    }

    public boolean getAccoutLimitEnabled()
    {
        return mAccountLimitEnabled;
    }

    /**
     * The "show more" link calls this with false. Turning the limit back on never creates the link
     * if it was not built at construction.
     */
    public void setAccountLimitEnabled(boolean accountLimitEnabled)
    {
        mAccountLimitEnabled = accountLimitEnabled;
        if (mAccountLimitView != null)
        {
            // Visible only while entries are actually being hidden.
            mAccountLimitView.setVisibility(hasAccountsLimited() ? View.VISIBLE : View.GONE);
        }

        // The list's adapter must be the AdapterImagePartnerAsync from createAdapter. Before an
        // adapter exists, only the flag changes, and createAdapter reads it later.
        AdapterImagePartnerAsync adapter = (AdapterImagePartnerAsync) mViewList.getAdapter();
        if (adapter != null)
        {
            adapter.update(getActiveAccounts());
        }
    }

    @Override
    protected Adapter createAdapter(int layoutDefault, int layoutFocussedNeighbor, int layoutSelectedNeighbour)
    {
        // Gets the possibly limited list at creation time; later changes go through
        // setAccountLimitEnabled.
        return new AdapterImagePartnerAsync(getContext(), getActiveAccounts(), layoutDefault, layoutFocussedNeighbor, mExec);
    }

    public void deselect()
    {
        mViewList.getSelectedHandler().deselect();
    }

    @Override
    protected void resizeList()
    {
        super.resizeList();
        // Clears any selection after the base class has resized the list.
        deselect();
    }
}
