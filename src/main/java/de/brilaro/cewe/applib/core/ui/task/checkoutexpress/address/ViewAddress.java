/*
 * Vertical address view that places a 1-pixel-high empty view above the form built by
 * ViewAddressForm. It sets up the form state for the given address during construction.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address;

import android.view.View;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.model.Address;

public class ViewAddress extends ViewAddressForm {

    private UIController mController;

    public ViewAddress(UIController controller, Address address, AddressType type) {
        super(controller);

        mController = controller;
        this.setOrientation(VERTICAL);

        // Full width but only 1 pixel tall, this empty view adds no visible content above the
        // form.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        View invisibleView = new View(mController.getContext());
        this.addView(invisibleView, lp);

        // Called during construction so the form state exists before any save.
        LinearLayout form = getFormAddress(address, type);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.addView(form, lp);
    }


}
