/*
 * Builds the checkout footer: a bold "total" row with the price on the right and a price
 * disclaimer below the label, then separator-divided checkboxes for the terms and the privacy
 * policy. disableTerms stores the bottom-bar button text, and setBottomActionBar reads it once, so
 * disableTerms must run first or the button gets null text. setListener must also be called before
 * the button is pressed. Each press either calls the listener's onBuy or asks it to scroll down,
 * and then marks any unchecked box with an error.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.CheckBoxWithLinkText;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.info.UtilInfoDialogs;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewRaisedButtonBottomBar;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.core.i18n.Money;

import org.slf4j.LoggerFactory;

public class ViewTotalNTerms extends LinearLayout {

    private TermsAndBuyListener mListener;
    private ViewRaisedButtonBottomBar mViewBottomActionBar;
    private CheckBoxWithLinkText mCbTerms;
    private CheckBoxWithLinkText mCbPrivacy;
    private TextView mTvPriceDesc, mTvPrice;

    private String mBottomActionBarText;
    private UIController mController;

    public ViewTotalNTerms(UIController uiController, float priceTextSize) {
        super(uiController.getContext());
        mController = uiController;
        setEnabled(false);
        setOrientation(LinearLayout.VERTICAL);

        int padding;
        if (UIProperties.IsScreenTablet())
            padding = UIProperties.GetMargin() * 2;
        else
            padding = UIProperties.GetMargin();

        RelativeLayout.LayoutParams rlp ;

        RelativeLayout totalPriceLayout = new RelativeLayout(getContext());
        totalPriceLayout.setPadding(padding, padding, padding, padding);
        totalPriceLayout.setBackgroundColor(getContext().getResources().getColor(R.color.light_background));
        rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        mTvPriceDesc = new TextView(getContext());
        // The label needs an id so the disclaimer can be placed BELOW it in the same
        // RelativeLayout.
        mTvPriceDesc.setId(12);
        mTvPriceDesc.setText(uiController.getContext().getString(R.string.cart_compact_total));
        mTvPriceDesc.setTextSize(priceTextSize);
        mTvPriceDesc.setTypeface(null, Typeface.BOLD);
        totalPriceLayout.addView(mTvPriceDesc, rlp);

        rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        rlp.addRule(RelativeLayout.BELOW, mTvPriceDesc.getId());


        TextView mVat = new TextView(getContext());
        mVat.setTextColor(getContext().getResources().getColor(R.color.textGray));
        mVat.setAlpha(0.7f);
        // The disclaimer text comes from PriceDisclaimer for the checkout context, with both flags
        // false.
        mVat.setText(PriceDisclaimer.getPriceDisclaimer(mController, PriceDisclaimer.DisclaimerType.CHECKOUT, false, false));

        totalPriceLayout.addView(mVat, rlp);

        mTvPrice = new TextView(getContext());
        mTvPrice.setTextSize(priceTextSize);
        mTvPrice.setTypeface(null, Typeface.BOLD);
        rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The price stays empty until setModel formats a total into it.
        totalPriceLayout.addView(mTvPrice, rlp);

        addView(totalPriceLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        /* TOS & Privacy Policy */

        addSeparator();

        mCbTerms = new CheckBoxWithLinkText(getContext());
        mCbTerms.setId(R.id.cbTerms);
        // The terms hint may carry extra NL sentences; see getTermsConditionsAgreement.
        mCbTerms.setHint(getTermsConditionsAgreement(getContext()));
        // Tapping the link text opens the terms dialog instead of toggling the box.
        mCbTerms.setLinkClickedAction(() -> UtilInfoDialogs.showTermsDialog(getContext()));
        mCbTerms.setPadding(padding, padding, padding, padding);
        mCbTerms.setBackgroundResource(R.color.light_background);



        addView(mCbTerms, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addSeparator();

        mCbPrivacy = new CheckBoxWithLinkText(getContext());
        mCbPrivacy.setId(R.id.cbPrivacy);
        mCbPrivacy.setHint(getContext().getString(R.string.sc_privacy_policy_agreement));
        mCbPrivacy.setLinkClickedAction(() -> UtilInfoDialogs.showPrivacyPolicyDialog(getContext()));
        mCbPrivacy.setPadding(padding, padding, padding, padding);
        mCbPrivacy.setBackgroundResource(R.color.light_background);

        addView(mCbPrivacy, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * skipTerms hides both checkboxes and selects "next" as the button text; otherwise both are
     * shown and "buy" is selected. The text is only stored here and reaches the button when
     * setBottomActionBar is called.
     */
    public void disableTerms(boolean skipTerms) {
        if (skipTerms) {
            mCbTerms.setVisibility(GONE);
            mCbPrivacy.setVisibility(GONE);
            mBottomActionBarText = getContext().getResources().getString(R.string.button_next);
        } else {
            mCbPrivacy.setVisibility(VISIBLE);
            mCbTerms.setVisibility(VISIBLE);
            mBottomActionBarText = getContext().getResources().getString(R.string.button_buy);
        }
    }

    /**
     * A one-dip line in the controller's default background color, used between the tiles.
     */
    protected void addSeparator() {
        View vSep = new View(getContext());
        vSep.setBackgroundColor(mController.getDefaultColorBackground());
        addView(vSep, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIProperties.dipToPix(1)));
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public void setBottomActionBar(ViewRaisedButtonBottomBar actionBar) {
        mViewBottomActionBar = actionBar;
        mViewBottomActionBar.setNextButtonText(mBottomActionBarText);
        mViewBottomActionBar.setNextButtonClickListener(view -> {
            // The && operators bind tighter than ||. The purchase is blocked when no listener is
            // set, when the terms box is visible and unchecked, or when the privacy box is visible
            // and unchecked. Hidden boxes never block.
            if (mListener==null || mCbTerms.getVisibility() != GONE && !mCbTerms.isChecked() || mCbPrivacy.getVisibility() != GONE && !mCbPrivacy.isChecked()) {
                if (mListener != null) {
                    mListener.scrollDown();
                }
            } else {
                // The bar is made non-focusable just before the purchase callback.
                mViewBottomActionBar.setFocusable(false);
                mListener.onBuy();
            }

            // Errors are set on both boxes after every press, even hidden ones or after a
            // successful buy. A checked box has its error cleared.
            mCbTerms.setError(mCbTerms.isChecked() ? null : getContext().getString(R.string.error_agbnotaccepted));
            mCbPrivacy.setError(mCbPrivacy.isChecked() ? null : getContext().getString(R.string.error_privacy_policy_not_accepted));
        });
    }

    /**
     * Callbacks from this footer: onBuy when every visible box is checked, scrollDown when a box
     * still blocks the purchase.
     */
    public interface TermsAndBuyListener {
        void onBuy();

        boolean readyToOrder();

        void scrollDown();
    }

    public void setListener(TermsAndBuyListener listener) {
        mListener = listener;
    }


    public void setModel(Money totalPrice) {
        mTvPrice.setText(Formatter.formatMoney(getContext(), totalPrice));
    }



    public void enableBtnBuy() {

    }

    /**
     * Every unchecked box shakes, whether or not it is currently visible.
     */
    public void shakeCheckBoxes() {
        if (!mCbTerms.isChecked()) {
            mCbTerms.shake();
        }

        if (!mCbPrivacy.isChecked()) {
            mCbPrivacy.shake();
        }
    }


    /**
     * Appends the two NL add-on sentences when the country list has an entry with id "NL";
     * duplicate entries make no difference. If the lookup throws EntityNotFoundException, it is
     * logged and the base text is returned unchanged.
     */
    private static String getTermsConditionsAgreement(Context context) {
        String tandc = context.getResources().getString(R.string.sc_termsconditions_agreement);

        try {
            boolean hasNL = false;
            for (Country country : UIController.getInstance(context)
                            .getCEWE()
                            .getModule(CWMResources.class)
                            .getFactory()
                            .getArticleProvider()
                            .getCountries()) {
                if (country.getId().equals("NL")) {
                    hasNL = true;
                }
            }
            if (hasNL) {
                tandc += " " + context.getResources().getString(R.string.sc_termsconditions_agreement_NL_addon_1) + " " +
                    context.getResources().getString(R.string.sc_termsconditions_agreement_NL_addon_2);
            }
        } catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(ViewTotalNTerms.class).warn("failed to get terms", e);
        }

        return tandc;
    }
}
