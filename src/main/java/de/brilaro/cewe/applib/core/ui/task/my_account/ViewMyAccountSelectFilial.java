/*
 * Shows a store-picker dialog and, once a store is chosen, saves it as the logged-in user's last
 * location on the service and copies it into the active cart. The dialog searches stores from the
 * service configuration. Its result callback either runs the cancel callback or forks background
 * work. That work reports back on the main thread: the success callback, or an exception dialog
 * followed by the optional error callback. Constructing the view starts the whole flow.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.view.View;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.shoppingcart.Cart;

import java.io.IOException;

public class ViewMyAccountSelectFilial extends View {
    public ViewMyAccountSelectFilial(UIController uiCtrl, XTCIService xtcifs,
            final Runnable onLocationSetSucessfull,
                                     final Runnable onError,
                                     final Runnable onUserCancel) {
        super(uiCtrl.getContext());

        LocationFinderFactory.getInstance().showDialog(uiCtrl,
                true,
                R.string.my_account_change_last_store_button_text,
                R.string.my_account_overview_change_last_shop,
                finder ->
                finder.search(LocationQuery.queryStores(uiCtrl.getCEWE().getModule(CWMXTCIService.class).getConfigurationAbstraction())),
                (locationOpt,timeout) ->{
                    // A missing location, a location without an id, or a timeout all count as a
                    // user cancel, so no update is attempted.
                    if (!locationOpt.isPresent() || locationOpt.get().getLocId() == null || timeout) {
                        // No usable location selected, call abort function
                        main.run(onUserCancel);
                    } else {
                        // The id is read here into a plain int so the forked task captures a fixed
                        // value instead of the optional.
                        final int mustId = locationOpt.get().getLocId().getValue();
                        // The service call and the cart commit run off the main thread; every
                        // callback is posted back through main.run.
                        Forked.fork(()->{
                            try {
                                // Update location in XTCI
                                xtcifs.updateUserLastLocationId(xtcifs.getLoginName(), mustId);

                                // Update location in active cart
                                Cart shoppingCart = uiCtrl.getCEWE().getModule(CWMCart.class).getCartmanager().getCart();
                                // With no cart, or a cart without properties, only the server side
                                // is updated, and success is still reported.
                                if(shoppingCart != null && shoppingCart.getProperties() != null) {
                                    TypedMap shoppingCartMap = shoppingCart.getProperties();
                                    CEWECartProperties props = new CEWECartProperties(shoppingCartMap);

                                    props.setPointOfSalesLocationId((long) mustId);   // Reflect changed shop in order

                                    // The changed map must be written back before the commit, or
                                    // the commit would not persist the new store.
                                    shoppingCart.setProperties(props.getProperties());

                                    shoppingCart.commit();
                                }

                                // Notify about the successful update
                                main.run(onLocationSetSucessfull);
                            }
                            catch (final XTCIServiceException | XTCIException | IOException e){
                                main.run(() -> {
                                    DefaultFutureManager.showExceptionDialog(getContext(),
                                            e, null, null, null);
                                    // onError is optional; when it is null, the exception dialog
                                    // is the only reaction to a failure.
                                    if(onError!=null) {
                                        onError.run();
                                    }
                                });
                            }
                        });
                    }
                });
    }
}
