/*
 * Builds the full-screen checkout dialogs for choosing or editing a billing or shipping address,
 * and renders an address as flat text off the main thread. Each dialog wraps a ViewAddress form
 * and starts fully transparent. A background task waits for the form to be filled, then the
 * content fades in on the main thread. The next button only asks the form to save. The form later
 * reports the resulting address id through its listener, which dismisses the dialog and forwards
 * the outcome to ListenerAddress. The shipping dialog also puts a radio choice above the form:
 * send to the billing address, or to another address.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address;

import android.animation.ObjectAnimator;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.core.ui.layouts.LayoutLinear;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps.CartChanges;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.model.Address;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;

public class DialogAddress {

    /**
     * Callbacks through which the dialogs hand their outcome back to the caller; the cancel
     * callback receives the dialog so the caller can decide how to close it.
     */
    public interface ListenerAddress {

        void onAddressChanged(Long idAdress);

        void onDelete(Address address, Dialog dialog);

        void onCancel(Dialog dialog);
    }

    /**
     * Generate the flat version of an address, as specified
     * by the layout for the key account of the service provider.
     *
     * @param ui          The UIController.
     * @param address     The address to flatten.
     * @param addressType Which style layout should be used to flatten the address.
     */
    public static Task<String> getFlatAddress(final UIController ui, final Address address, final AddressType addressType) {
        // The work runs on a background executor because the layout lookup can block
        // (makeFlatAddress declares IOException and InterruptedException). Every exception is
        // turned into a Failed AsyncErr result instead of being thrown, so callers learn of
        // failure only through the Result.
        return Task.create(Exec.inBackground(), () -> {
            // The resource factory supplies both the address layout provider and the service
            // provider whose key account picks the layout variant passed to makeFlatAddress.
            CWResources                   ctx     = ui.getCEWE().getModule(CWMResources.class).getFactory();
            AddressLayoutProvider         provider = ctx.getAddressLayoutProvider();

            try {
                return Result.ok(UtilAddress.makeFlatAddress(provider, address, addressType, ctx.getServiceProvider().getKeyaccount()));
            } catch (Exception e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
            }
        });

    }

    /**
     * Show a dialog to change the billing address
     * <p>
     * Note: The new address id is stored in the cart as billing address;
     * the listener is then notified with a null argument.
     *
     * @param ui       The UIController.
     * @param address  The address to change.
     * @param listener The listener to notify.
     */
    public static Dialog showBilling(final UIController ui, final Address address, ListenerAddress listener, boolean hasAddress) {
        final ViewAddress cv = new ViewAddress(ui, address, AddressType.BILLING_PRIVATE_MAIL);
        // Starts invisible so the form is not seen while still empty; the fade-in scheduled below
        // raises alpha from 0 to 1.
        cv.setAlpha(0.0f);
        FullscreenDialogBuilder b = UtilDialog.createFullscreenWrapped(ui, cv, ui.getResources().getString(R.string.bill_adress), 0.8f);


        // The dialog is closed explicitly from the form listener below, and only once a save
        // yields a non-null id, so a form that fails validation stays open for correction.
        b.setAutoDismiss(false);
        b.setBackButtonListener(dialog -> listener.onCancel(dialog));

        // Only starts the save; the outcome arrives asynchronously through the listener registered
        // on cv further down.
        b.setNextButtonListener(dialog -> {
            cv.onSaveAlterations(AddressEnums.Type.Billing);
        });
        // Only a dismissal caused by the back button is reported as a cancel; other dismissals
        // notify nothing here.
        b.setOnDismissListener((dialog, userPressBackButton) -> {
            if (userPressBackButton) {
                listener.onCancel(dialog);
            }
        });

        // The dialog must exist before the form listener is registered, because that listener
        // captures it in order to dismiss it.
        Dialog dialog = b.create().show();

        // isFullyLoaded blocks until the form holds the address data, so it waits on a background
        // thread. The fade is then started on the main thread after a further 150 ms and lasts the
        // platform's short animation time.
        Task.create(Exec.inBackground(), () -> {
            cv.isFullyLoaded();
            return Result.none();
        }).whenDone(Exec.inMain(), (r) -> {
            de.brilaro.android.core.concurrent.main.runDelayed(() -> {
                ObjectAnimator anim = ObjectAnimator.ofFloat(cv, View.ALPHA, 0.0f, 1.0f);
                anim.setDuration(ui.getResources().getInteger(android.R.integer.config_shortAnimTime));
                anim.start();
            }, 150);
            return Result.none();
        });



        // The id is written to the cart as billing address before the null check, so a null result
        // also sets the cart's billing address to null; in that case the dialog stays open. On a
        // non-null id the dialog is dismissed 10 ms later and the listener gets null, because the
        // id already lives in the cart.
        cv.setListener(idAddress -> {
            CWMCart        cart  = ui.getCEWE().getModule(CWMCart.class);
            cart.getProperties().setBillingAddress(idAddress);
            if (idAddress == null) {
                return;
            }
            ui.postIn(10, () -> dialog.dismiss());
            listener.onAddressChanged(null);
        });
        return dialog;
    }

    /**
     * Show a dialog to change the shipping address
     * <p>
     * Note: The result is returned as an idAddress to the callback.
     * A null argument is passed when the billing address is to be used.
     *
     * @param ui       The UIController.
     * @param address  The address to change.
     * @param listener The listener to pass the result as the new idAddress.
     */
    public static Dialog showShipping(final UIController ui,final CartChanges cartChanges, final Address address, ListenerAddress listener, boolean addressSet, boolean hasAddress) {
        // Container for the radio group above the address form; the whole container fades in, so
        // it starts transparent.
        LinearLayout layout_radio = new LinearLayout(ui.getContext());
        layout_radio.setOrientation(LinearLayout.VERTICAL);
        layout_radio.setAlpha(0.0f);


        final ViewAddress cv = new ViewAddress(ui, address, AddressType.SHIPPING_PRIVATE_MAIL);
        int padding_base = UIProperties.GetPadding();
        int padding = 2 * padding_base;

        RadioGroup rb_group = new RadioGroup(ui.getContext());
        rb_group.setOrientation(LinearLayout.VERTICAL);
        rb_group.setPadding(padding, padding, padding, padding);

        // Choosing the billing address hides the form with INVISIBLE, which keeps its space in the
        // layout, so the dialog height does not jump between choices.
        RadioButton radioButton=new AppCompatRadioButton(ui.getContext());
        radioButton.setText(ui.getContext().getString(R.string.checkout_send_to_billing_address));
        radioButton.setMovementMethod(LinkMovementMethod.getInstance());
        radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                cv.setVisibility(View.INVISIBLE);
            }
        });

        radioButton.setEnabled(true);
        radioButton.setSingleLine(false);
        radioButton.setPadding(padding_base,padding_base,padding_base,padding_base);
        rb_group.addView(radioButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));

        // Choosing another address makes the form visible again; the next button reads this
        // visibility to decide what to do.
        RadioButton radioButtonbNew=new AppCompatRadioButton(ui.getContext());
        radioButtonbNew.setText(ui.getContext().getString(R.string.checkout_send_to_other_address));
        radioButtonbNew.setMovementMethod(LinkMovementMethod.getInstance());
        radioButtonbNew.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                cv.setVisibility(View.VISIBLE);
            }
        });

        radioButtonbNew.setEnabled(true);
        radioButtonbNew.setSingleLine(false);
        radioButtonbNew.setPadding(padding_base,padding_base,padding_base,padding_base);
        rb_group.addView(radioButtonbNew, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));


        // Checked after both listeners are attached, so its listener fires and the form starts
        // hidden, making the billing address the default choice.
        radioButton.setChecked(true);

        LayoutLinear.LayoutParams lp = new LayoutLinear.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_radio.addView(rb_group, lp);
        layout_radio.addView(cv);
        FullscreenDialogBuilder b = UtilDialog.createFullscreenWrapped(ui, layout_radio, ui.getResources().getString(R.string.sc_title_shipping_address), 0.8f);
        b.setBackButtonListener(dialog -> listener.onCancel(dialog));

        // A visible form means another address: it is saved as a Shipping address and the result
        // comes back through cv's listener. A hidden form means the billing address: the dialog is
        // dismissed and null is reported.
        b.setNextButtonListener(dialog -> {
            if (cv.getVisibility()==View.VISIBLE){
                cv.onSaveAlterations(AddressEnums.Type.Shipping);
            }else{
                ui.postIn(10, () -> dialog.dismiss());
                listener.onAddressChanged(null);
            }
        });
        // Dismissals, including those by the back button, trigger no callback here, unlike the
        // billing dialog.
        b.setOnDismissListener(new Dialog.ListenerOnDismiss() {
            @Override
            public void onDismiss(Dialog dialog, boolean userPressBackButton) {
            }
        });

        Dialog dialog = b.create().show();

        // Unlike the billing dialog, the cart is left untouched and the id is handed straight to
        // the caller; a null id keeps the dialog open.
        cv.setListener(idAddress -> {
            if (idAddress == null) {
                return;
            }
            ui.postIn(10, () -> dialog.dismiss());
            listener.onAddressChanged(idAddress);
        });

        // Same delayed fade as in showBilling, but applied to the container so the radio buttons
        // appear together with the form.
        Task.create(Exec.inBackground(), () -> {
            cv.isFullyLoaded();
            return Result.none();
        }).whenDone(Exec.inMain(), (r) -> {
            de.brilaro.android.core.concurrent.main.runDelayed(() -> {
                ObjectAnimator anim = ObjectAnimator.ofFloat(layout_radio, View.ALPHA, 0.0f, 1.0f);
                anim.setDuration(ui.getResources().getInteger(android.R.integer.config_shortAnimTime));
                anim.start();
            }, 150);
            return Result.none();
        });

        return dialog;
    }

}
