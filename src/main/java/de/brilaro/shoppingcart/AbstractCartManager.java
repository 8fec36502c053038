/*
 * Base cart manager that edits one Cart's order list in place and tells CartModificationCallback
 * listeners about each add, change and removal by posting tasks to an IHandler. Order ids come
 * from a static counter shared by every manager, and the constructor moves that counter past the
 * ids already in the cart. Validation and pricing are left to subclasses through the abstract
 * hooks. scrub, scrubForCalculation, getCartCalculation and getCartParts run those hooks as GCD
 * tasks and return ListenableFutures. The two calculation methods work on a copy taken at call
 * time, while the scrub methods walk the live order list.
 */
package de.brilaro.shoppingcart;

import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.IHandler;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.lang.Function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractCartManager implements CartManager {
    /**
     * Process-wide counter shared by all managers, so ids stay distinct when a cart is handed to a
     * new manager.
     */
    private static AtomicLong ids = new AtomicLong();
    private List<CartModificationCallback> callbacks = new CopyOnWriteArrayList<AbstractCartManager.CartModificationCallback>();
    private Cart cart;

    /**
     * Runs the notification tasks; when the constructor gets null, it uses the default handler
     * from HandlerFactory.
     */
    private IHandler handler;

    /**
     * Creates a cart manager. The cart must not be null. As the order ids have
     * to be unique, all ids will be unique also if the cart is replaced
     * multiple times by different instances of this. Therefore the id counter
     * is synchronized during instantiation.
     * 
     * @param cart
     *            the cart
     * @param cbHandler
     *            a handler which is used to call the callbacks (optional)
     */
    protected AbstractCartManager(Cart cart, IHandler cbHandler) {
        if (cart == null) {
            throw new IllegalArgumentException("null cart not allowed");
        }
        this.cart = cart;
        if (cbHandler == null) {
            this.handler = HandlerFactory.getInstance().getDefaultHandler();
        } else {
            this.handler = cbHandler;
        }

        // Raises the counter past the highest order id in the cart. For ids 3 and 7 with the
        // counter at 0: 0<3 sets it to 4, then 4<7 sets it to 8, so the next nextId() returns 9.
        // Locking on ids keeps two constructors from interleaving this read-compare-set.
        synchronized (ids) {
            long tmp = ids.get();
            for (Order o : cart.getOrders()) {
                if (tmp < o.getId()) {
                    ids.set(o.getId() + 1);
                    tmp = ids.get();
                }
            }
        }
    }

    /**
     * Creates a cart manager using the default handler for the callbacks. The
     * cart must not be null.
     * 
     * @param cart
     *            the cart
     */
    protected AbstractCartManager(Cart cart) {
        this(cart, null);
    }

    /**
     * incrementAndGet returns the value after the step, so a fresh counter hands out 1 first.
     */
    static long nextId() {
        return ids.incrementAndGet();
    }

    protected long getNextId() {
        return nextId();
    }

    /**
     * Throws ValidationException when an order fails the subclass's checks; scrub(callback)
     * collects such orders.
     */
    protected abstract void scrub(Order order) throws ValidationException;

    protected abstract CartOrderpartsCalculations createCartWithCalculation(Cart copyCart) throws ConversionException;

    protected abstract CartOrderparts createCartWithParts(Cart copyCart) throws ConversionException;

    /**
     * Called by resetCart with the live cart; what gets cleared is up to the subclass.
     */
    protected abstract void clearAndReset(Cart cart);

    /**
     * Returns null for a valid order, otherwise a CartScrubResult describing the problem; only
     * non-null results reach the caller's list.
     */
    protected abstract CartScrubResult scrubForCalculation(Order order);

    @Override
    public Order addOrder(String contentId) {
        // Every new order starts with count 1 and a fresh id, and it is appended to the live list
        // before listeners are told.
        Order order = new Order(nextId(), contentId, 1);
        cart.getOrders().add(order);
        notifyOrderAdded(cart, order);
        return order;
    }

    @Override
    public Order setCount(Order o, int count) {
        if (o == null) {
            throw new IllegalArgumentException("null order not allowed");
        }
        // The lookup is by id, but the result is compared by identity, so an Order that merely
        // carries the same id as a stored one does not match.
        Order removed = removeInternal(o.getId());

        // fail gracefully if it could not be removed
        if (o != removed) {
            // Puts back the stored order found under that id, at the end of the list, so its
            // position changes; returns null when no order had the id.
            if (removed != null) {
                cart.getOrders().add(removed);
            }
            return null;
        }

        if (removed != null) {
            // Orders are replaced rather than changed. The new one keeps the id and content id,
            // takes the count as given (unchecked here) and is appended at the end; listeners get
            // both the old and the new order.
            Order order = new Order(removed.getId(), removed.getContentId(), count);
            cart.getOrders().add(order);
            notifyOrderChanged(cart, removed, order);
            return order;
        }
        return null;
    }

    @Override
    public Order remove(Order o) {
        if (o == null) {
            throw new IllegalArgumentException("null order not allowed");
        }
        // Returns the order and notifies only when the instance found under the id is o itself;
        // otherwise the result is null.
        Order orig = removeInternal(o.getId());
        if (o == orig) {
            if (o != null) {
                notifyOrderRemoved(cart, o);
            }
            return orig;
        } else {
            return null;
        }
    }

    @Override
    public List<Order> removeAll(String contentId) {
        // Collects the matches first, then removes them in one call, and only then posts one
        // removal notice per order, in list order. String.equals(null) is false, so a null
        // contentId matches nothing and yields an empty list.
        ArrayList<Order> tmp = new ArrayList<Order>();
        for (Order order : cart.getOrders()) {
            if (order.getContentId().equals(contentId)) {
                tmp.add(order);
            }
        }
        cart.getOrders().removeAll(tmp);
        for (Order order : tmp) {
            notifyOrderRemoved(cart, order);
        }
        return tmp;
    }

    protected Order removeInternal(long id) {
        // Cart keeps its orders in a CopyOnWriteArrayList, whose iterator reads a snapshot, so
        // removing inside the loop does not disturb it. Returning at once limits the removal to
        // the first order with that id; null means none matched.
        Iterator<Order> iter = cart.getOrders().iterator();
        while (iter.hasNext()) {
            Order next2 = iter.next();
            if (next2.getId() == id) {
                cart.getOrders().remove(next2);
                return next2;
            }
        }
        return null;
    }

    protected void notifyOrderAdded(final Cart cart, final Order order) {
        // Listeners run later on the handler, not on the calling thread, and the Cart they receive
        // is the live one, so it may have changed since the event was posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CartModificationCallback cb : callbacks) {
                    cb.onOrderAdded(cart, order);
                }
            }
        });
    }

    protected void notifyOrderRemoved(final Cart cart, final Order order) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CartModificationCallback cb : callbacks) {
                    cb.onOrderRemoved(cart, order);
                }
            }
        });
    }

    /**
     * old is the instance removed by setCount, and order is the replacement appended in its place.
     */
    protected void notifyOrderChanged(final Cart cart, final Order old, final Order order) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CartModificationCallback cb : callbacks) {
                    cb.onOrderChanged(cart, old, order);
                }
            }
        });
    }

    @Override
    public boolean containsContent(String contentId) {
        // False for an empty cart or a null contentId.
        for (Order p : cart.getOrders()) {
            if (p.getContentId().equals(contentId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Cart getCart() {
        return cart;
    }

    @Override
    public Cart copyCart() {
        // The copy has its own order list holding the same Order instances, plus a property map
        // copied by TypedMap.copy.
        return new Cart(cart);
    }

    @Override
    public void resetCart() {
        // Hands the live cart to the subclass hook; no notifications are posted here.
        clearAndReset(cart);
    }

    @Override
    public ListenableFuture<List<CartScrubResult>> scrubForCalculation() {
        // Walks the live cart inside the task, so it sees edits made before the task runs; an
        // empty list means every order passed.
        return GCD.submit("scrub calc", new Callable<List<CartScrubResult>>() {

            @Override
            public List<CartScrubResult> call() throws Exception {
                List<CartScrubResult> invalidOrders = new ArrayList<CartScrubResult>();
                for (Order o : getCart().getOrders()) {
                    CartScrubResult r = scrubForCalculation(o);
                    if (r != null) {
                        invalidOrders.add(r);
                    }
                }

                return invalidOrders;
            }
        });
    }

    @Override
    public ListenableFuture<List<Order>> scrub(final Function<ValidationException, ListenableFuture<Boolean>> callback) {
        // A null callback is refused at once, before any task is queued.
        if (callback == null) {
            throw new IllegalArgumentException();
        }
        return GCD.submit("scrub the cart", new Callable<List<Order>>() {

            @Override
            public List<Order> call() throws Exception {
                List<Order> invalidOrders = new ArrayList<Order>();
                for (Order o : cart.getOrders()) {
                    try {
                        scrub(o);
                    } catch (ValidationException e) {
                        invalidOrders.add(o);
                        // get() blocks the worker until the callback's future finishes, and true
                        // removes the order through remove(), which posts a removal notice. An
                        // exception from the future leaves call() and ends the scrub. Every
                        // failing order is in the result, whether it was removed or not.
                        if (callback.apply(e).get()) {
                            remove(o);
                        }
                    }
                }
                return invalidOrders;
            }
        });
    }

    @Override
    public ListenableFuture<CartOrderpartsCalculations> getCartCalculation() {
        // The copy is taken on the calling thread before submitting, so the calculation sees the
        // cart as it was at this call and later edits do not reach it.
        final Cart copyCart = copyCart();
        return GCD.submit("calc", new Callable<CartOrderpartsCalculations>() {

            @Override
            public CartOrderpartsCalculations call() throws Exception {
                return createCartWithCalculation(copyCart);
            }
        });
    }

    @Override
    public ListenableFuture<CartOrderparts> getCartParts() {
        // Same snapshot rule as getCartCalculation.
        final Cart copyCart = copyCart();
        return GCD.submit("parts", new Callable<CartOrderparts>() {

            @Override
            public CartOrderparts call() throws Exception {
                return createCartWithParts(copyCart);
            }
        });
    }

    public static class ConversionException extends Exception {

        private static final long serialVersionUID = -2830836523171850185L;

        public ConversionException() {
            super();
        }

        public ConversionException(Throwable cause) {
            super(cause);
        }

        public ConversionException(String message, Throwable cause) {
            super(message, cause);
        }

        public ConversionException(String message) {
            super(message);
        }

    }

    /**
     * Carries the failing order, so scrub's callback can tell which one it is deciding on.
     */
    public static class ValidationException extends Exception {
        private static final long serialVersionUID = 951273017203763201L;
        private Order order;

        public ValidationException(Order order) {
            super();
            this.order = order;
        }

        public ValidationException(String message, Throwable cause, Order order) {
            super(message, cause);
            this.order = order;
        }

        public Order getOrder() {
            return order;
        }

    }

    /**
     * All cart modification callback will be invoked inside the handler thread.
     * 
     */
    public static interface CartModificationCallback {
        /**
         * Is called after a new order was added to the cart
         */
        public void onOrderAdded(Cart cart, Order order);

        /**
         * Is called after an order was removed from a cart
         */
        public void onOrderRemoved(Cart cart, Order order);

        /**
         * Is called after an order was changed.
         * 
         * @param cart
         * @param old
         *            the old order version
         * @param order
         *            the new order version
         */
        public void onOrderChanged(Cart cart, Order old, Order order);

        public void onCalculated(Cart cart);
    }
}
