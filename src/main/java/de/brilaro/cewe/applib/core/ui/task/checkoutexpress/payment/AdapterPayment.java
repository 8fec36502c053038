/*
 * Builds the ordered list of payment methods for a cart on a forked background task, caches a logo
 * and a surcharge for each one, and then serves display models for the selection view. The
 * constructor starts loading through init and returns at once. Callers must wait on isLoaded
 * before reading counts, items or the preselected index, because the background work fills the
 * list and the two caches that getItem reads by the same index. Payments in the allowed list are
 * marked selectable; the others still appear but cannot be chosen. Whether a failed load is
 * retried is decided by the supplied error handler.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.i18n.Money;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.annotations.NotInMain;

/**
 * Adapter for payment methods
 */
public class AdapterPayment {
    /**
     * Display order used by sortPayment; methods not named here keep their relative order and go
     * after these five.
     */
    private static final PaymentMethod[] SORT_ORDER = new PaymentMethod[]{PaymentMethod.PAYMENT_AT_STORE, PaymentMethod.BILL, PaymentMethod.CREDIT_CARD, PaymentMethod.PAYPAL, PaymentMethod.DEBIT_NOTE};

    private UIController mController;
    private Context mContext;
    /**
     * getItem marks an entry selectable only if this list contains it, so matching goes by the
     * payment's equals.
     */
    private List<Payment> mAllowedPayments;
    /**
     * Sorted cart payments shown to the user, filled on the background thread; index i here
     * matches index i in both caches.
     */
    private List<Payment> mAllPaymentMethods;
    /**
     * Index of the preselected payment in mAllPaymentMethods, or -1 before loading or when nothing
     * matches.
     */
    private int mPreselected = -1;
    private Payment mPreselectedPayment;
    private boolean mRemovePaymentAtStore;
    /**
     * Logo per list index, filled by initAsync; null until then.
     */
    private Bitmap[] mImageCache;
    /**
     * Surcharge per list index; getItem tolerates this being null or shorter than the list.
     */
    private Money[] mMoneyCache;
    /**
     * Signalled once the background load ends, whether it succeeded or gave up.
     */
    private SimpleCondition mLoaded = new SimpleCondition();
    private CartState mCartState;
    private ArticleProvider mArticleProvider;

    /**
     * Stores the inputs and starts the background load; it returns before loading is done.
     */
    public AdapterPayment(CWResources pd, UIController cl, CartState cartState, List<Payment> allowedPayments, Payment preselectedPayment, boolean removePaymentAtStore, ErrorHandler errorHandler) throws Exception {
        mController = cl;
        mArticleProvider = pd.getArticleProvider();
        mContext = cl.getContext();
        mAllowedPayments = allowedPayments;
        mAllPaymentMethods = new ArrayList<>();
        mPreselectedPayment = preselectedPayment;
        mRemovePaymentAtStore = removePaymentAtStore;
        mCartState = cartState;
        init(cl, errorHandler);


    }

    /**
     * Runs the load on a forked task and retries while the error handler asks for it; with no
     * handler, the first failure ends the attempt. Either way the loop ends with mLoaded
     * signalled, so waiters are released even after a failure, when the list may be partly filled
     * and the caches may be unset.
     */
    private void init(final UIController cl, final ErrorHandler errorHandler) {
        Forked.fork(() -> {
            while (true) {
                try {
                    // Each retry clears the list before appending the cart payments again.
                    mAllPaymentMethods.clear();
                    if (mCartState.getAllPayments() != null) {
                        mAllPaymentMethods.addAll(mCartState.getAllPayments());
                    }
                    if (mRemovePaymentAtStore) {
                        // Walks backwards so that removing an entry does not shift the indexes
                        // still to be checked.
                        for (int i = mAllPaymentMethods.size() - 1; i >= 0; i--) {
                            if (mAllPaymentMethods.get(i).getMethod() == PaymentMethod.PAYMENT_AT_STORE) {
                                mAllPaymentMethods.remove(i);
                            }
                        }
                    }
                    // Any exception from sorting or caching goes to the catch, and a retry
                    // restarts from the clear above.
                    initAsync();
                    break;
                } catch (Exception e) {
                    if (errorHandler != null) {
                        if (errorHandler.retryOnError(e)) {
                            continue;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
            mLoaded.signal();
        });
    }

    /**
     * Blocks until the background load ends; call it before reading items so the list and caches
     * are complete.
     */
    public void isLoaded() throws InterruptedException {
        mLoaded.await();
    }

    /**
     * Sorts the list, finds the preselected index, then fills both caches; runs on the forked
     * thread.
     */
    private void initAsync() throws Exception {
        sortPayment(mAllPaymentMethods);
        // Tries an exact match by equals first; if that gives -1, falls back to the first entry
        // whose method is the same as the preselected one's, such as a credit card of another
        // type.
        mPreselected = mAllPaymentMethods.indexOf(mPreselectedPayment);
        if (mPreselected == -1 && mPreselectedPayment != null) {
            Payment p = Collections.first(mAllPaymentMethods, candidate -> mPreselectedPayment.getMethod() == candidate.getMethod());
            mPreselected = mAllPaymentMethods.indexOf(p);
        }
        // The caches are sized after sorting so index i in each matches the sorted list.
        mImageCache = new Bitmap[mAllPaymentMethods.size()];
        mMoneyCache = new Money[mAllPaymentMethods.size()];
        for (int i = 0; i < mAllPaymentMethods.size(); i++) {
            //cache the methods
            Payment p = mAllPaymentMethods.get(i);
            CWMCart cart = mController.getCEWE().getModule(CWMCart.class);
            Bitmap img = cart.getPaymentLogo(mContext, p.getMethod(), p.getCreditCard(), p.getOnlineTransferMethod()).get();
            CWMResources resources = mController.getCEWE().getModule(CWMResources.class);
            Money price = resources.getFactory().getArticleProvider().getPaymentPrice(p.getMethod());
            // A missing price is logged and replaced by zero in the cart currency, which getItem
            // then shows as no surcharge.
            if (price == null) {
                LoggerFactory.getLogger(getClass()).error("failed to get paymentprice for {}", p.getMethod());
                price = Money.moneyOf(mController.getCEWE().getModule(CWMCart.class).getProperties().getCurrency(), 0);
            }
            mImageCache[i] = img;
            mMoneyCache[i] = price;
        }
    }


    /**
     * Uses the preselected payment method if it is selectable,
     * else the first selectable payment method.
     *
     * @return The index of the preselected method, or 0 if none is selectable
     */
    public int getPreselected() {
        // mPreselected is -1 when nothing matched, and getItem(-1) returns null, so that case
        // falls through to the scan for the first selectable entry.
        if (getItem(mPreselected) != null && getItem(mPreselected).isSelectable()) {
            return mPreselected;
        }
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i) != null && getItem(i).isSelectable()) {
                return i;
            }
        }
        // Zero is also returned for an empty list, where it is not a valid index.
        return 0;

    }

    /**
     * Sorts the payment methods into specific order (see {@link #SORT_ORDER})
     */
    private static void sortPayment(List<Payment> paymentMethods) {
        // Works on a copy. Each pass over SORT_ORDER moves the matching entries to tmp in their
        // input order and removes them from the copy. For example, [PAYPAL, BILL a,
        // SOFORTUEBERWEISUNG, BILL b] becomes [BILL a, BILL b, PAYPAL, SOFORTUEBERWEISUNG].
        final List<Payment> newPm = new ArrayList<>(paymentMethods);
        final List<Payment> tmp = new ArrayList<>(paymentMethods.size());
        for (PaymentMethod pm : SORT_ORDER) {
            for (Iterator<Payment> i = newPm.iterator(); i.hasNext(); ) {
                final Payment p = i.next();
                if (p.getMethod() == pm) {
                    tmp.add(p);
                    i.remove();
                }
            }
        }

        // Entries whose method is not in SORT_ORDER are appended last, and the caller's list is
        // then replaced in place.
        tmp.addAll(newPm);
        paymentMethods.clear();
        paymentMethods.addAll(tmp);
    }

    public int getCount() {
        return mAllPaymentMethods.size();
    }

    /**
     * Builds a fresh model on each call and returns null for an index outside the list.
     */
    public ModelPayment getItem(int position) {
        if (position > -1 && position < mAllPaymentMethods.size()) {
            final Payment payment = mAllPaymentMethods.get(position);
            Money price = mMoneyCache != null && position < mMoneyCache.length ? mMoneyCache[position] : null;
            // A missing price, or one whose intValue() is 0, gives an empty tag; otherwise the
            // formatted money is wrapped as "(+…)".
            String money = price == null || price.intValue() == 0 ? "" : "(+" + Formatter.formatMoney(mContext, price) + ")";
            SpannableString priceTag = new SpannableString(money);
            // The bold span covers the whole tag, which is zero characters long when the tag is
            // empty.
            priceTag.setSpan(new StyleSpan(Typeface.BOLD), 0, priceTag.length(), 0);
            try {
                // An EntityNotFoundException thrown while building the model ends in the null
                // return below.
                return new ModelPayment(payment, mAllowedPayments.contains(payment), getPaymentName(payment), getPaymentDescription(payment), priceTag);
            } catch (EntityNotFoundException e) {

            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Credit cards and online transfers use their sub-type name when one is set. A failed lookup
     * is rethrown unchecked, so getItem's EntityNotFoundException catch does not handle it.
     */
    public String getPaymentName(Payment payment) {
        switch (payment.getMethod()) {
            case CREDIT_CARD:
                if (payment.getCreditCard() == null) {
                    return mContext.getString(R.string.libcewe1_paymethod_credit_card);
                } else {
                    try {
                        return mArticleProvider.getCreditCardName(payment.getCreditCard());
                    } catch (EntityNotFoundException e1) {
                        throw new RuntimeException("Credit Card not found?: " + payment.getCreditCard().name(), e1);
                    }
                }
            case ONLINE_TRANSFER:
                if (payment.getOnlineTransferMethod() == null) {
                    return "Online Transfer"; // error handling
                } else {
                    try {
                        return mArticleProvider.getOnlineTransferMethodName(payment.getOnlineTransferMethod());
                    } catch (EntityNotFoundException e1) {
                        throw new RuntimeException("Online transfer method not found?: " + payment.getOnlineTransferMethod().name(), e1);
                    }
                }
            default:
                try {
                    return mArticleProvider.getPaymentName(payment.getMethod());
                } catch (EntityNotFoundException e1) {
                    throw new RuntimeException("Payment method not found?: " + payment.getMethod().name(), e1);
                }
        }
    }

    /**
     * Hardcoded descriptions per payment method.
     */
    public String getPaymentDescription(Payment p) throws EntityNotFoundException {
        // A null payment yields a fixed English placeholder rather than a resource string.
        if (p == null) {
            return "no payments available";
        }

        switch (p.getMethod()) {
            case ONLINE_TRANSFER:
                return mController.getContext().getString(R.string.form_payment_late_payment);
            case CASH_ON_DELIVERY:
                return mController.getContext().getString(R.string.sc_constraint_cashdelivery_for_free);
            case PAYPAL:
                return mController.getContext().getString(R.string.form_payment_payementlaststep);
            case PAYDIREKT:
                return mController.getContext().getString(R.string.form_payment_payementlaststep);
            case CREDIT_CARD:
                return mController.getContext().getString(R.string.form_payment_payementlaststep);
            case MOBILE_PAY:
                return mController.getContext().getString(R.string.form_payment_payementlaststep);
            case DEBIT_NOTE:
                return mController.getContext().getString(R.string.form_payment_payementlaststep);
            case PAYMENT_AT_STORE:
                // The store pickup text is a format string filled with the key account name from
                // the service provider.
                return String.format(mController.getContext().getString(R.string.form_payment_pickup_at_store), mController.getCEWE().getModule(de.brilaro.cewe.applib.core.modules.CWMResources.class).getFactory().getServiceProvider().getKeyaccountName());
            case BILL:
                return mController.getContext().getString(R.string.sc_constraint_invoice);
            case TRUSTLY:
                return mController.getContext().getString(R.string.form_payment_late_payment);
            case PAYU:
                return mController.getContext().getString(R.string.form_payment_late_payment);
            case SOFORTUEBERWEISUNG:
                return mController.getContext().getString(R.string.form_payment_late_payment);
            case BRAZILIANCHECKCARD:
                return mController.getContext().getString(R.string.form_payment_late_payment);
            // Methods not listed here get an empty description.
            default:
                return "";
        }
    }

    /**
     * Value holder built by getItem for one row: the payment, whether it can be chosen, its name,
     * its description and its bold price tag.
     */
    class ModelPayment {
        Payment payment;
        boolean isSelectable;
        String name;
        String description;
        SpannableString priceTag;

        public ModelPayment(Payment paymentMethod, boolean isSelectable, String name, String description, SpannableString priceTag) {
            this.payment = paymentMethod;
            this.isSelectable = isSelectable;
            this.name = name;
            this.description = description;
            this.priceTag = priceTag;
        }

        public String getName() {
            return name;
        }

        public Payment getPayment() {
            return payment;
        }

        public boolean isSelectable() {
            return isSelectable;
        }

        public String getDescription() {
            return description;
        }

        public SpannableString getPriceTag() {
            return priceTag;
        }
    }

    /**
     * Called on the loading thread with the failure; returning true clears the list and reloads,
     * and returning false stops the load and releases waiters.
     */
    public interface ErrorHandler {
        @NotInMain
        boolean retryOnError(Throwable t);
    }

}
