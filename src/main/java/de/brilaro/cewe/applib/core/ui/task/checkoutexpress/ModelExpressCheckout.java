/*
 * Holds one snapshot of the express-checkout screen, as produced by ExpressCheckout.createModel
 * and delivered through onCheckoutChanged. Every field is final and set once by the constructor,
 * and the getters return the stored references. When a login is needed, only the cart state and
 * possibly the cart model are set and every other section is null, so readers must null-check each
 * section.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelAddress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLastUsed;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLogin;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLoyaltyProgram;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelPayment;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelPickupPoint;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelStore;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;

/**
 * This represents the current state of the checkout.
 */
public class ModelExpressCheckout {


    /**
     * Null when the cart calculation or its model could not be built.
     */
    private final ModelCart mModelCart;
    private final ModelLogin mLogin;
    private final ModelAddress mAddressBilling;
    /**
     * Null when the cart properties hold no payment method.
     */
    private final ModelPayment mPayment;

    private final CartState mCartState;

    /**
     * Null when the cart module's properties hold no payment method; otherwise shaped by the cart
     * indicators.
     */
    private final ModelAddress mAddressShipping;

    private final ModelLastUsed mModelLastUsed;
    private final ModelStore mModelStore;

    private final ModelPickupPoint mModelPickupPoint;

    private final ModelLoyaltyProgram mModelLoyaltyProgram;

    /**
     * Several arguments share a type (billing is fourth and shipping sixth, both ModelAddress), so
     * swapped arguments still compile; keep the order that ExpressCheckout uses.
     */
    public ModelExpressCheckout(CartState cartState,
                                ModelCart modelCart,
                                ModelLogin modelLogin,
                                ModelAddress addressBilling,
                                ModelPayment payment,
                                ModelAddress addressShipping,
                                ModelStore storeLocation,
                                ModelPickupPoint ModelPickupPoint,
                                ModelLastUsed ModelLastUsed,
                                ModelLoyaltyProgram modelLoyaltyProgram) {
        super();

        this.mModelCart = modelCart;

        this.mCartState = cartState;

        this.mLogin = modelLogin;
        this.mAddressBilling = addressBilling;
        this.mPayment = payment;
        this.mAddressShipping = addressShipping;
        this.mModelStore = storeLocation;

        this.mModelPickupPoint = ModelPickupPoint;

        this.mModelLastUsed = ModelLastUsed;
        this.mModelLoyaltyProgram = modelLoyaltyProgram;
    }


    public ModelCart getModelCart() {
        return this.mModelCart;
    }

    public ModelLogin getLogin() {
        return mLogin;
    }

    public ModelAddress getAddressBilling() {
        return mAddressBilling;
    }

    public ModelPayment getPayment() {
        return mPayment;
    }

    public ModelAddress getAddressShipping() {
        return mAddressShipping;
    }


    public CartState getCartState() {
        return this.mCartState;
    }

    public ModelLastUsed getLastUsed() {
        return this.mModelLastUsed;
    }

    public ModelStore getStoreLocation() {
        return this.mModelStore;
    }

    /**
     * Returns the pickup model, which is null only in the login-required result.
     */
    public ModelPickupPoint getmModelPickupPoint() {
        return mModelPickupPoint;
    }

    public ModelLoyaltyProgram getModelLoyaltyProgram() {
        return this.mModelLoyaltyProgram;
    }

}
