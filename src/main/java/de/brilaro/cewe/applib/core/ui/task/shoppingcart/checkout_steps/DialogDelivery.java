/*
 * Runs the delivery step of checkout with static helpers built on fullscreen dialogs. showDelivery
 * lets the user pick a delivery type and shipment method and writes the picks into a CartChanges,
 * reporting back through ListenerDeliveryDialog. goToNextStep then checks whether the chosen
 * shipment method needs an extra field, collects it in a second dialog, and passes control to the
 * step that either opens a store or pickup-point finder or asks the caller to edit the address.
 * Each dialog turns off auto dismissal and dismisses itself through a short posted delay from its
 * own button handlers.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps;

import android.content.Context;
import android.os.Bundle;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.dialog.DialogWebsite;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic.ViewDelivery;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.core.math.Vec2i;

import java.util.Set;

import std.Optional;

public class DialogDelivery {

  public static Dialog showDelivery(UIController ctrl, ServicePermissions servicePermissions, CartChanges cartChanges, ListenerDeliveryDialog listenerDeliveryDialog) {
    ViewDelivery viewDelivery = new ViewDelivery(ctrl, servicePermissions);
    FullscreenDialogBuilder builder = UtilDialog.createOptionalFullscreenWrapped(ctrl, viewDelivery, ctrl.getResources().getString(R.string.shipping), 0.8f, new DialogDeliverySizeSpec());
    // With auto dismissal off, only the listeners below close the dialog.
    builder.setAutoDismiss(false);
    // The cancel callback runs first; the dismiss is posted to run 10 ms later.
    builder.setBackButtonListener(dialog -> {
      listenerDeliveryDialog.onCancel(dialog, cartChanges);
      ctrl.postIn(10, dialog::dismiss);
    });
    builder.setNextButtonListener(dialog -> {
      ctrl.postIn(10, dialog::dismiss);
      // Without a shipment method the pickup point, user id and phone are cleared; with one, the
      // address is cleared, so only one of the two sets reaches the listener.
      if (cartChanges.getShipmentMethod() == null) {
        cartChanges.setShipmentMethodPickupPointId(null);
        cartChanges.setUserId(null);
        cartChanges.setMobilePhone(null);
      } else {
        cartChanges.setAddress(null);
      }
      listenerDeliveryDialog.onOk(dialog, cartChanges);
    });

    // A dismissal the user causes outside the buttons is also reported as a cancel.
    builder.setOnDismissListener((dialog, cancelledByUser) -> {
      if (cancelledByUser) {
        listenerDeliveryDialog.onCancel(dialog, cartChanges);
      }
    });

    Dialog dlg = builder.create().show();

    // Set after show so the error callback can hand over the dialog instance that is already
    // displayed.
    viewDelivery.setListener(new ViewDelivery.IViewDelivery() {
      @Override
      public void onError() {
        listenerDeliveryDialog.onError(dlg, cartChanges);
      }

      @Override
      public void onChangeDelivery(DeliveryType deliveryType, ShipmentMethod shipmentMethod) {
        if (cartChanges != null) {
          // Leaving point-of-sale delivery drops any chosen store id, so applyChanges will not
          // send a stale location.
          if (deliveryType != DeliveryType.POINT_OF_SALES) {
            cartChanges.setPosId(null);
          }
          cartChanges.setDeliveryType(deliveryType);
          cartChanges.setShipmentMethod(shipmentMethod);
        }
      }
    });
    return dlg;
  }

  public interface ListenerDeliveryDialog {
    void onError(Dialog dialog, CartChanges cartChanges);

    void onCancel(Dialog dialog, CartChanges cartChanges);

    void onOk(Dialog dialog, CartChanges cartChanges);
  }

  /**
   * Shows a dialog asking for the one extra value a shipment method requires and stores it in
   * cartChanges as user id or mobile phone before calling onOk.
   */
  public static Dialog showAdditionalShippingRequirements(UIController ctrl, de.brilaro.cewe.xtci.model.ShipmentMethod shipmentMethod, CartChanges cartChanges, Address address, ListenerDeliveryDialog dialog) {
    ViewAdditionalShippingRequirements additionalShippingRequirements = new ViewAdditionalShippingRequirements(ctrl, shipmentMethod, cartChanges, address, new ViewAdditionalShippingRequirements.ListenerShipmentRequirements() {
      @Override
      public void onClickRegister(String url) {
        onExternalAction(url, ctrl);
      }
    });
    FullscreenDialogBuilder dialogBuilder = UtilDialog.createOptionalFullscreenWrapped(ctrl, additionalShippingRequirements, ctrl.getResources().getString(R.string.shipping), 0.8F, new DialogDeliverySizeSpec());
    dialogBuilder.setAutoDismiss(false);
    dialogBuilder.setBackButtonListener(shown -> {
      ctrl.postIn(10, shown::dismiss);
      dialog.onCancel(shown, cartChanges);
    });
    dialogBuilder.setNextButtonListener(shown -> {
      // The trimmed input must fully match the method's pattern; otherwise the field is marked and
      // the dialog stays open because auto dismissal is off.
      if (!additionalShippingRequirements.getGenericFieldText().trim().matches(shipmentMethod.getAdditionalFieldPattern())) {
        additionalShippingRequirements.markAsError();
        return;
      }
      ctrl.postIn(10, shown::dismiss);
      additionalShippingRequirements.removeErrorMarks();
      // Key "user_id" stores the untrimmed input as user id and clears the phone; any other key
      // stores it as mobile phone and clears the user id.
      if (shipmentMethod.getAdditionalFieldKey().equals("user_id")) {
        cartChanges.setUserId(additionalShippingRequirements.getGenericFieldText());
        cartChanges.setMobilePhone(null);
      } else {
        cartChanges.setUserId(null);
        cartChanges.setMobilePhone(additionalShippingRequirements.getGenericFieldText());
      }
      dialog.onOk(shown, cartChanges);
    });

    dialogBuilder.setOnDismissListener((shown, cancelledByUser) -> {
      if (cancelledByUser) {
        dialog.onCancel(shown, cartChanges);
      }
    });
    return dialogBuilder.create().show();
  }

  /**
   * Opens the register link in a website dialog; load errors are shown with the default source
   * name and internet error handling, while cancel and completion are ignored.
   */
  private static void onExternalAction(String link, UIController ctrl) {
    final DialogWebsite dialog = new DialogWebsite(ctrl.getContext(), link, new DialogWebsite.DialogWebsiteListener() {
      @Override
      public void onError(DialogWebsite.DialogWebsiteError e) {
        Dlg.fixShowError(ctrl.getContext(), e, Optional.some(new DefaultSourceNameProvider()), Optional.some(new CWInternetErrorCallback(ctrl)));
        e.printStackTrace();
      }

      @Override
      public void onCancel() {
        //Nothing to do
      }

      @Override
      public void onComplete(Bundle data) {
        //Nothing to do
      }
    });
    dialog.show();
  }

  public static void goToNextStep(UIController controller, ListenerDeliveryNextStep listenerDelivery, LocationFinderFactory.LocationDialogCallback callback,
      CartChanges changes, Set<de.brilaro.cewe.xtci.model.ShipmentMethod> shipmentMethods, Address defaultShippingAddress) {
    DeliveryType deliveryType = changes.getDeliveryType();
    ShipmentMethod shipmentMethod = changes.getShipmentMethod();
    de.brilaro.cewe.xtci.model.ShipmentMethod compactShipment = null;
    // No lookup happens for a null shipment method or standard delivery, so neither gets the
    // extra-field dialog.
    if (shipmentMethod != null && changes.getShipmentMethod() != ShipmentMethod.STANDARD_DELIVERY) {
      for (de.brilaro.cewe.xtci.model.ShipmentMethod compactShipmentMethod : shipmentMethods) {
        // Model ids are strings, so the enum's numeric id is compared as text, e.g. 3 against "3";
        // if several entries match, the last one wins.
        if (compactShipmentMethod.getId().equals("" + changes.getShipmentMethod().getId())) {
          compactShipment = compactShipmentMethod;
        }
      }
    }
    // Only a flag of exactly 1 demands the extra field; cancel or error there closes the flow with
    // onClosed(none, true).
    if (compactShipment != null && compactShipment.getAdditionalFieldRequired() == 1) {
      showAdditionalShippingRequirements(controller, compactShipment, changes, defaultShippingAddress, new ListenerDeliveryDialog() {
        @Override
        public void onError(Dialog dialog, CartChanges cartChanges) {
          dialog.dismiss();
          callback.onClosed(Optional.none(), true);
        }

        @Override
        public void onCancel(Dialog dialog, CartChanges cartChanges) {
          dialog.dismiss();
          callback.onClosed(Optional.none(), true);
        }

        @Override
        public void onOk(Dialog dialog, CartChanges cartChanges) {
          dialog.dismiss();
          // Uses the delivery type read before the extra dialog opened, together with the updated
          // cartChanges.
          goToLocationOrAddressDialog(controller, listenerDelivery, callback, cartChanges, deliveryType);
        }
      });
    } else {
      goToLocationOrAddressDialog(controller, listenerDelivery, callback, changes, deliveryType);
    }
  }

  /**
   * Opens the location finder for point-of-sale delivery or shipment methods with pickup points,
   * and otherwise asks the listener to edit the address.
   */
  private static void goToLocationOrAddressDialog(UIController controller, ListenerDeliveryNextStep listenerDeliveryNextStep, LocationFinderFactory.LocationDialogCallback callback, CartChanges cartChanges, DeliveryType deliveryType) {

    if ((deliveryType != null && deliveryType == DeliveryType.POINT_OF_SALES)
        || (cartChanges.getShipmentMethod() != null && cartChanges.getShipmentMethod().arePickupPointsAvailable())) {
      LocationFinderFactory.getInstance().showDialogSelectStore(controller, true, (finder) -> {
        CWCXTCIService xtciAbstraction = controller.getCEWE().getModule(CWMXTCIService.class).getConfigurationAbstraction();
        // A non-standard shipment method searches its pickup points; otherwise stores are queried.
        if (cartChanges.getShipmentMethod() != null && cartChanges.getShipmentMethod() != ShipmentMethod.STANDARD_DELIVERY) {
          finder.search(LocationQuery.queryPickupPoints(xtciAbstraction, cartChanges.getShipmentMethod()));
        } else {
          finder.search(LocationQuery.queryStores(xtciAbstraction));
        }
      }, (selectedLocation, requestEntered) -> {
        // A location with a loc id is passed as that id with no point id; otherwise -1 is passed
        // with the location's own id, and choosing nothing closes with onClosed(none, false).
        if (selectedLocation.isPresent()) {
          if (selectedLocation.get().getLocId() != null) {
            listenerDeliveryNextStep.onUpdateCheckout(selectedLocation.get().getLocId().getValue(), null);
          } else {
            listenerDeliveryNextStep.onUpdateCheckout(-1, selectedLocation.get().getId().getValue());
          }
        } else {
          callback.onClosed(Optional.none(), false);
        }
      });
    } else {
      listenerDeliveryNextStep.onEditAdress();
    }
  }

  public interface ListenerDeliveryNextStep {
    void onEditAdress();

    void onUpdateCheckout(long locId, String pointId);
  }


  /**
   * Lets the dialog use all available space while its content stays between 250 and 350 dp wide
   * and 100 and 700 dp high, converted to pixels.
   */
  private static class DialogDeliverySizeSpec implements DialogBuilderContent.SizeSpec {

    @Override
    public Vec2i getSpec(Context context, int maxAvailableWidth, int maxAvailableHeight) {
      return new Vec2i(maxAvailableWidth, maxAvailableHeight);
    }

    @Override
    public Integer getContentMinWidth() {
      return UIProperties.dipToPix(250);
    }

    @Override
    public Integer getContentMinHeight() {
      return UIProperties.dipToPix(100);
    }

    @Override
    public Integer getContentMaxWidth() {
      return UIProperties.dipToPix(350);
    }

    @Override
    public Integer getContentMaxHeight() {
      return UIProperties.dipToPix(700);
    }
  }
}
