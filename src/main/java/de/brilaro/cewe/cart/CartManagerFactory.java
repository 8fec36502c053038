/*
 * Builds the app's CartManager, which keeps a cart valid by checking that each order's project
 * still loads from the workspace. It gets prices and parts only from the order calculation that
 * UtilCalculation builds. Clearing the cart first replaces its orders with an empty list and then
 * removes every property.
 */
package de.brilaro.cewe.cart;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.UtilCalculation;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.shoppingcart.AbstractCartManager;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartManager;
import de.brilaro.shoppingcart.CartOrderparts;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CartScrubResult;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;

/**
 * Creates the cart manager of the app: orders are projects of the workspace, prices come from the
 * order server's order calculation.
 */
public final class CartManagerFactory {
    private CartManagerFactory() {
    }

    public static CartManager manageCart(Cart cart, CWWorkspace workspace, CWResources resources, XTCIService xtci) {
        return new XTCICartManager(cart, workspace, resources, xtci);
    }

    /**
     * Keeps the workspace, resources and service it needs for loading projects and calculating,
     * while the cart itself is handed to AbstractCartManager.
     */
    static final class XTCICartManager extends AbstractCartManager {
        private final CWWorkspace mWorkspace;
        private final CWResources mResources;
        private final XTCIService mXtci;

        XTCICartManager(Cart cart, CWWorkspace workspace, CWResources resources, XTCIService xtci) {
            super(cart);
            mWorkspace = workspace;
            mResources = resources;
            mXtci = xtci;
        }

        /**
         * Loads the whole project just to test it, so every scrub costs one workspace load per
         * order.
         */
        private boolean isLoadable(Order order) {
            return mWorkspace.load(order.getContentId()).isOk();
        }

        /**
         * An order is valid while its project can be loaded from the workspace.
         */
        @Override
        protected void scrub(Order order) throws ValidationException {
            if (!isLoadable(order)) {
                throw new ValidationException(order);
            }
        }

        @Override
        protected CartOrderpartsCalculations createCartWithCalculation(Cart copyCart) throws ConversionException {
            return UtilCalculation.createCartWithCalculation(mResources, mWorkspace, copyCart, mXtci, false, null);
        }

        /**
         * The parts of the orders are only known from the order calculation
         * ({@link #getCartCalculation()}).
         */
        @Override
        protected CartOrderparts createCartWithParts(Cart copyCart) throws ConversionException {
            // Always throws, so parts can only be had through the calculation path.
            throw new ConversionException("the cart parts come with the order calculation");
        }

        @Override
        protected void clearAndReset(Cart cart) {
            cart.setOrders(new ArrayList<Order>());
            resetProperties();
        }

        @Override
        protected CartScrubResult scrubForCalculation(Order order) {
            // A null result means the order passes; an unloadable order yields a scrub result
            // naming the order and its content id.
            return isLoadable(order) ? null : new CartScrubResult(order, null, "project " + order.getContentId() + " cannot be loaded");
        }

        @Override
        public void resetProperties() {
            TypedMap properties = getCart().getProperties();
            // The keys are copied first, so removals do not change the set being iterated.
            for (String key : new ArrayList<>(properties.keySet())) {
                properties.remove(key);
            }
        }
    }
}
