/*
 * Builds a dialog that lets the user choose between the address they entered and corrected
 * addresses taken from an AddressError, then hands the choice to a listener.
 * createRecommendationDialog builds a ViewAddressRecommendations, whose radio rows each carry an
 * AddressRecommendation, and the view stores the data of the checked row in
 * mSelectedRecommendation. When the confirm button is pressed and the selected row needs trust but
 * is not trusted, that row's check box is marked as an error and the dialog stays open. Otherwise
 * the listener receives the selected recommendation and the dialog is dismissed.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.AddressError;

public class DialogAddressRecommendations {


    /**
     * Called from the confirm button with the recommendation that is selected at that moment; the
     * dialog is dismissed right after the call.
     */
    public interface OnRecommendationSelectedListener {
        void onRecommendationSelected(AddressRecommendation pSuggestedAddress);
    }


    /**
     * Returns the builder without displaying anything; the caller must call create() and show() on
     * it, as FormAddress does.
     */
    public static DialogBuilderContent createRecommendationDialog(@NonNull final Context pContext,
                                                                  @NonNull final AddressError pErrorStruc,
                                                                  @NonNull final Address pCurrentAddress,
                                                                  @NonNull final OnRecommendationSelectedListener pListener) {
        DialogBuilderContent.SizeSpecDlg sizeSpec = DialogBuilderContent.SizeSpecDlg.contentMaxWidth(1200);

        // build view
        final ViewAddressRecommendations view = new ViewAddressRecommendations(pContext,
                pContext.getResources().getString(R.string.msg_address_check_failed),
                pErrorStruc,
                pCurrentAddress);
        TextRes useAddressLbl = TextRes.from(R.string.libcewe1_formtrustme_use_address);
        DialogBuilderContent dlgBldr = Dlg.buildContent(pContext).setContent(view).setSizeSpec(sizeSpec);
        // Cancel only dismisses; the listener is not called.
        dlgBldr.addButtonCancel(dialog1 -> dialog1.dismiss());
        dlgBldr.addButton(useAddressLbl, (de.brilaro.android.core.ui.dialogs.OnClickListener) dialog -> {

            // if selected recommendation has not enough data to proceed return to user
            if (view.getSelectedRecommendation().needsTrusted() && !view.getSelectedRecommendation().isTrusted()) {
                // The dialog stays open so the user can tick the trust check box of the
                // highlighted row before confirming again.
                view.markNeededFields();
            } else { // Enough data to proceed -> return selected address to client
                pListener.onRecommendationSelected(view.getSelectedRecommendation());
                dialog.dismiss();
            }
        });
        return dlgBldr;
    }


    /**
     * Overload for the other Address model. Only street, city and zip are copied into a new xtci
     * Address, so every other field of the address shown in the dialog stays as new Address()
     * leaves it.
     */
    public static DialogBuilderContent createRecommendationDialog(@NonNull final Context pContext,
                                                                  @NonNull final AddressError pErrorStruc,
                                                                  @NonNull final de.brilaro.cewe.wdyppm.v1.Address pCurrentAddress,
                                                                  @NonNull final OnRecommendationSelectedListener pListener) {
        Address address = new Address();
        address.setStreet(pCurrentAddress.getStreet());
        address.setCity(pCurrentAddress.getCity());
        address.setZip(pCurrentAddress.getZip());

        return createRecommendationDialog(pContext, pErrorStruc, address, pListener);
    }


    /**
     * Scrolling dialog content: a title label above a RadioGroup whose first row is the user's
     * address, followed by one row per recommendation.
     */
    private static class ViewAddressRecommendations extends ScrollView {

        private RadioGroup mAddressSelector;
        private HtmlTextView mTitleView;
        /**
         * Written only by the checked-change listeners in buildButtonForAddress and read by the
         * confirm button through getSelectedRecommendation.
         */
        private AddressRecommendation mSelectedRecommendation;


        public ViewAddressRecommendations(final Context pContext,
                                          final String pTitle,
                                          @NonNull final AddressError pErrorStruc,
                                          @NonNull final Address pCurrentUserAddress) {
            super(pContext);

            LinearLayout rootLayout = new LinearLayout(pContext);
            rootLayout.setOrientation(LinearLayout.VERTICAL);

            mTitleView = new HtmlTextView(pContext);
            mTitleView.setTextAppearance(getContext(), R.style.TextAppearance_SmallGray);
            mTitleView.setPadding(UIProperties.GetMargin(), UIProperties.GetMargin(),
                    UIProperties.GetMargin(), UIProperties.GetMargin());

            mTitleView.setText(pTitle);
            rootLayout.addView(mTitleView);

            mAddressSelector = new RadioGroup(pContext);
            rootLayout.addView(mAddressSelector);

            this.addView(rootLayout);

            createRadioOptions(pErrorStruc, pCurrentUserAddress);
        }


        private void createRadioOptions(@NonNull final AddressError pErrorStruc,
                                        @NonNull final Address pCurrentUserAddress) {
            // First entry -> Give users data back
            AddressRadioButton rb = buildButtonForAddress(pCurrentUserAddress.getStreet(),
                    pCurrentUserAddress.getZip(),
                    pCurrentUserAddress.getCity(),
                    getContext().getString(R.string.libcewe1_msg_formtrustmetext),
                    pErrorStruc.isTrustedEnabled());
            // The user's own address starts checked, so it is the default choice.
            rb.setChecked(true);
            mAddressSelector.addView(rb);


            // Recommendations
            int amountRecommendations = 0;
            if (pErrorStruc != null) {
                // The row count is the longest of the three suggestion lists, so no suggested
                // street, zip or city is dropped.
                amountRecommendations = Math.max(amountRecommendations, pErrorStruc.getStreets().size());
                amountRecommendations = Math.max(amountRecommendations, pErrorStruc.getZips().size());
                amountRecommendations = Math.max(amountRecommendations, pErrorStruc.getCities().size());
            }
            // With no suggestions the user's row is the only one, so its radio drawable is hidden
            // because there is nothing to choose between.
            if (amountRecommendations == 0) {
                rb.showRadioButtonDrawable(false);
            }

            // A list shorter than the row count falls back to the user's own value. For example,
            // with 2 streets, 1 zip and 0 cities, row 0 gets street[0], zip[0] and the user's
            // city, and row 1 gets street[1] with the user's zip and city.
            for (int i = 0; i < amountRecommendations; i++) {
                rb = buildButtonForAddress(i < pErrorStruc.getStreets().size() ? pErrorStruc.getStreets().get(i).getValue() : pCurrentUserAddress.getStreet(),
                        i < pErrorStruc.getZips().size() ? pErrorStruc.getZips().get(i).getValue() : pCurrentUserAddress.getZip(),
                        i < pErrorStruc.getCities().size() ? pErrorStruc.getCities().get(i).getValue() : pCurrentUserAddress.getCity(),
                        null,
                        false);
                mAddressSelector.addView(rb);
            }
        }


        /**
         * Returns whatever the most recent checked-change listener stored; nothing else assigns
         * the field.
         */
        public AddressRecommendation getSelectedRecommendation() {
            return mSelectedRecommendation;
        }


        private AddressRadioButton buildButtonForAddress(@Nullable final String pStreet,
                                                         @Nullable final String pZip,
                                                         @Nullable final String pCity,
                                                         @Nullable final String pCheckBoxHint,
                                                         final boolean pCheckBoxEnabled) {
            final AddressRadioButton rb = new AddressRadioButton(getContext());
            rb.setPadding(0, 0, 0, UIProperties.GetMargin());
            // needsTrusted is true whenever a hint is passed or the check box is enabled, so it is
            // fixed per row when the row is built.
            rb.setAddressData(new AddressRecommendation(pStreet, pZip, pCity, pCheckBoxHint != null || pCheckBoxEnabled));
            rb.setId(Compat.generateViewId());
            // Exclusive selection is handled here: on every check change, every other
            // AddressRadioButton in the group is unchecked, and the row's own data becomes the
            // selection when it is checked.
            rb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                uncheckAllRadioButtonsExceptId(rb);

                if (isChecked) {
                    mSelectedRecommendation = rb.getAddressData();
                }

                rb.setChecked(isChecked);
            });

            if (pCheckBoxHint != null) {
                rb.setCheckBoxHint(pCheckBoxHint);
            }

            return rb;
        }


        /**
         * Walks all children of mAddressSelector and skips the given row and any child that is not
         * an AddressRadioButton.
         */
        private void uncheckAllRadioButtonsExceptId(@NonNull final AddressRadioButton pRadioButtonToBeChecked) {
            for (int i = 0; i < mAddressSelector.getChildCount(); i++) {
                View v = mAddressSelector.getChildAt(i);
                if (v instanceof AddressRadioButton && v != pRadioButtonToBeChecked) {
                    AddressRadioButton otherRadioButton = (AddressRadioButton) v;
                    otherRadioButton.setChecked(false);
                }
            }
        }


        /**
         * Only the checked row that needs trust gets its check box switched to the error state;
         * all other rows are left as they are.
         */
        public void markNeededFields() {
            for (int i = 0; i < mAddressSelector.getChildCount(); i++) {
                View v = mAddressSelector.getChildAt(i);
                if (v instanceof AddressRadioButton) {
                    AddressRadioButton addressRadioButton = (AddressRadioButton) v;
                    if (addressRadioButton.isChecked() && addressRadioButton.getAddressData().needsTrusted()) {
                        addressRadioButton.setCheckBoxToError();
                    }
                }
            }
        }
    }


    /**
     * Street, zip and city are fixed after construction, and so is mNeedsTrusted; only mTrusted
     * can change, through setTrusted.
     */
    public static class AddressRecommendation {
        private String mStreet = "";
        private String mZip = "";
        private String mCity = "";
        /**
         * Starts false, so a row that needs trust blocks the confirm button until setTrusted(true)
         * is called.
         */
        private boolean mTrusted = false;
        private boolean mNeedsTrusted = false;


        public AddressRecommendation(@NonNull final String pStreet,
                                     @NonNull final String pZip,
                                     @NonNull final String pCity,
                                     final boolean pNeedsTrusted) {
            mStreet = pStreet;
            mZip = pZip;
            mCity = pCity;
            mNeedsTrusted = pNeedsTrusted;
        }


        public String getStreet() {
            return mStreet;
        }


        public String getZip() {
            return mZip;
        }


        public String getCity() {
            return mCity;
        }


        public void setTrusted(final boolean pTrusted) {
            mTrusted = pTrusted;
        }


        public boolean isTrusted() {
            return mTrusted;
        }


        public boolean needsTrusted() {
            return mNeedsTrusted;
        }
    }
}
