/*
 * Wraps an address form and saves its contents with the XTCI service, either adding a new address
 * or updating the given one. getFormAddress must be called first. It sets up the working copy, the
 * original kept for comparison, and the FormAddress, then signals a condition once the form has
 * been filled; isFullyLoaded waits on that signal. onSaveAlterations reads the form into the
 * working copy and reports the resulting id to the IViewAddress listener. It reports null on
 * failed validation or a failed service call, so the listener must be set before any save.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address;

import android.content.Context;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.FormAddress;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SimpleCondition;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public class ViewAddressForm extends LinearLayout {

    /**
     * A null id means no address was saved; a non-null id names the address to use.
     */
    public interface IViewAddress {
        void onChangeAddress(Long idAddress);
    }

    private Context         mContext;
    private UIController    mController;

    protected  FormAddress      mForm;
    private    Address          mAddressNew;
    private    Address          mAddressOriginal;
    private    IViewAddress     mListener;
    private    boolean          mAddAddress;
    /**
     * Released once the form shows the address data; isFullyLoaded blocks on it.
     */
    private    SimpleCondition  mIsFullyLoaded = new SimpleCondition();


    public ViewAddressForm(UIController controller) {
        super(controller.getContext());

        mController = controller;
        mContext = controller.getContext();
        int padding = UIProperties.GetPadding();
        setPadding(padding, padding, padding, padding);
    }

    /**
     * setNo(0) is applied to the original before cloning, so the working copy also carries 0 and
     * the later equality check is not tripped by that field. Note that the caller's Address object
     * itself is modified. A null address starts an empty new address marked for adding.
     */
    public LinearLayout getFormAddress(Address address, AddressType addressType) {
        if (address != null) {
            mAddressOriginal = address;
            mAddressOriginal.setNo(0);
            mAddressNew = address.clone();
            mAddAddress = false;
        } else {
            mAddressNew = new Address();
            mAddressOriginal = mAddressNew.clone();
            mAddAddress = true;
        }

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout form = new LinearLayout(mContext);
        form.setOrientation(LinearLayout.VERTICAL);

        mForm = new FormAddress(mController, addressType);

        form.addView(mForm, lp);


        // isLoaded blocks until the form is ready, so it waits in the background; filling the form
        // and signalling then happen on the main thread. A new address has nothing to fill, so the
        // signal is given at once.
        if (address != null) {

            Task.create(Exec.inBackground(), () -> {
                mForm.isLoaded();
                return Result.none();
            }).whenDone(Exec.inMain(), (r) -> {
                mForm.setForm(address);
                mIsFullyLoaded.signal();
                return Result.none();
            });
        } else {
            mIsFullyLoaded.signal();
        }

        return form;
    }

    /**
     * Blocks the calling thread until the form is filled, so it must not be called on the main
     * thread.
     */
    public void isFullyLoaded() {
        mIsFullyLoaded.awaitUninterruptibly();
    }


    public String getFlatAddress() {
        return mForm.getFlatAddress();
    }

    public void onSaveAlterations(AddressEnums.Type typeAddress) {
        onSaveAlterations(typeAddress, mController.getFutureManager());
    }

    /**
     * Example: editing an existing, non-empty address and leaving it unchanged reports the
     * original id without any service call. Any change goes through validation first; an invalid
     * form reports null.
     */
    public void onSaveAlterations(AddressEnums.Type typeAddress, FutureManager futureManager) {
        mForm.getForm(mAddressNew);
        if (mAddAddress) {
            if (mForm.formValidates()) {
                addNewAddress(typeAddress, futureManager);
            } else {
                mListener.onChangeAddress(null);
            }
        } else {
            // An empty working copy is always treated as changed, so it goes through validation
            // even when it equals the original.
            if (!mAddressNew.isEmpty() && mAddressNew.equals(mAddressOriginal)) {
                // no alteration needed
                mListener.onChangeAddress(mAddressOriginal.getId());
            } else {
                if (mForm.formValidates()) {
                    changeAddressUser(futureManager);
                } else {
                    mListener.onChangeAddress(null);
                }
            }
        }
    }

    private void addNewAddress(AddressEnums.Type typeAddress, FutureManager futureManager) {
        // Whether the form marks the address as trusted decides between the Trusted and Verified
        // status.
        AddressEnums.Status status = (mForm.isTrusted()) ? AddressEnums.Status.Trusted : AddressEnums.Status.Verified;

        // On failure the listener first gets null. markOnException receives a retry that reruns
        // this add; returning true marks the failure as handled. On success the listener gets the
        // id of the created address.
        futureManager.prepare(
                mController.getCEWE().getModule(CWMXTCIService.class).getXTCI().addAddressAsync(mAddressNew, typeAddress, status)
        ).setThrowableInterceptor(new FutureManager.FailedFutureInterceptor() {
            @Override
            public boolean intercept(ListenableFuture<?> future, Throwable throwable) {
                mListener.onChangeAddress(null);
                if (mForm.markOnException(throwable.getCause(), () -> addNewAddress(typeAddress, futureManager))) {
                    return true;
                }
                return false;
            }
        }).attach().addCallback(new PostFutureCallback<Address>() {
            @Override
            protected void onCompleted(Address address) {
                mListener.onChangeAddress(address.getId());
            }
        });
    }

    /**
     * Update the original address with the values of the form.
     */
    private void changeAddressUser(FutureManager futureManager) {
        // The form is read again so that a retry started from markOnException picks up the user's
        // corrections.
        mForm.getForm(mAddressNew);
        AddressEnums.Status status = (mForm.isTrusted()) ? AddressEnums.Status.Trusted : AddressEnums.Status.Verified;
        // The update is keyed by the original address's id.
        futureManager.prepare(
                mController.getCEWE().getModule(CWMXTCIService.class).getXTCI()
                        .updateAddressAsync(mAddressOriginal.getId(), mAddressNew, status)
        ).setThrowableInterceptor(new FutureManager.FailedFutureInterceptor() {
            @Override
            public boolean intercept(ListenableFuture<?> future, Throwable throwable) {
                mListener.onChangeAddress(null);
                if (mForm.markOnException(throwable.getCause(), () -> changeAddressUser(futureManager))) {
                    return true;
                }
                return false;
            }
        }).attach().addCallback(new PostFutureCallback<Void>() {
            @Override
            protected void onCompleted(Void aVoid) {
                // The update yields no address, so the working copy's id is reported.
                mListener.onChangeAddress(mAddressNew.getId());
            }
        });
    }

    public void setListener(IViewAddress l) {
        mListener = l;
    }

}
