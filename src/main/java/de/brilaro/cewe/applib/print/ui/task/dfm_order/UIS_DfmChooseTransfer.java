/*
 * Screen that shows the transfer options for a pending order, plus two static checks that other
 * screens use to ask whether cable or internet transfer is supported. Each check maps the cart's
 * payment method to one of two OrderAtHomeVariant values and asks the XTCI service. Service errors
 * are logged and count as not supported. The project and order come from the constructor or, after
 * a restore, are reloaded by id inside a waiting dialog and applied on the main thread through
 * initState. As in the payment screen, going back to a print list drops the cart and removes the
 * order.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.OrderAtHomeVariant;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.view.ViewChooseTransfer;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.StoreLocation;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

public class UIS_DfmChooseTransfer extends AbsUIS
{
    
    private CWProjectAbstractPrints mProject;
    private DfmOrder                mOrder;
    
    /**
     * The view receives the order in initState. Its errors send the controller one step back.
     */
    ViewChooseTransfer mViewChooseTransfer;
    
    
    public UIS_DfmChooseTransfer(final UIController controller, CWProjectAbstractPrints project, DfmOrder order) throws SwitchingException
    {
        super(controller, UIS_DfmChooseTransfer.class.getName());
        
        setBackgroundColor(getContext().getResources().getColor(R.color.white), false);
        addView(mViewChooseTransfer = new ViewChooseTransfer(controller.getContext()) {
            @Override
            protected void onError(Throwable t)
            {
                controller.goBackward();
            }
        });
        
        getActionbarConfigurator().clear()
                .setTitle(R.string.dfm_choose_transfer_title)
                .setHierarchyUpAction(item -> dispatchBackButtonClick())
                .apply();
        
        // The restore constructor passes nulls and applies state later, so initState is skipped
        // here.
        if(project != null) {
            initState(project, order);
        }
    }
    
    /**
     * Cable transfer also needs the USB accessory system feature. Without it the service is not
     * asked at all. Any payment method other than PAYMENT_AT_STORE, including none, selects the
     * pay-per-internet variant.
     */
    public static boolean isCableTransferPossible(Context c, CWMCart cart, XTCIService xtci)
    {
        //hardware does not support cable transfer
        if(!c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY)) {
            return false;
        }
        try {
            if(PaymentMethod.PAYMENT_AT_STORE == cart.getProperties().getPaymentMethod()) {
                return OrderAtHomeVariant.TransferByCable_PayInStore.isSupported(xtci);
            } else {
                return OrderAtHomeVariant.TransferByCable_PayPerInternet.isSupported(xtci);
            }
        } catch(XTCIException | XTCIServiceException e) {
            LoggerFactory.getLogger(UIS_DfmChooseTransfer.class).error("Could not check if transfer is supported!", e);
        }
        return false;
    }
    
    /**
     * Same mapping without the hardware check. Example: PAYMENT_AT_STORE asks
     * TransferByInternet_PayInStore, and CREDIT_CARD asks TransferByInternet_PayPerInternet.
     */
    public static boolean isInternetTransferPossible(CWMCart cart, XTCIService xtci)
    {
        try {
            if(PaymentMethod.PAYMENT_AT_STORE == cart.getProperties().getPaymentMethod()) {
                return OrderAtHomeVariant.TransferByInternet_PayInStore.isSupported(xtci);
            } else {
                return OrderAtHomeVariant.TransferByInternet_PayPerInternet.isSupported(xtci);
            }
        } catch(XTCIException | XTCIServiceException e) {
            LoggerFactory.getLogger(UIS_DfmChooseTransfer.class).error("Could not check if transfer is supported!", e);
        }
        return false;
    }
    
    public UIS_DfmChooseTransfer(final UIController controller, @NotNull Bundle instanceState) throws SwitchingException
    {
        this(controller, null, null);
        WaitingDialog.forRunnable(getContext(), false, null, () -> {
            CWProjectAbstractPrints loadedProject = (CWProjectAbstractPrints) AbsActivityCewe.getOrLoadWorkingProject(getContext(), instanceState.getString("projectId"));
            DfmOrder loadedOrder                  = DfmOrderManager.getById(getContext(), instanceState.getString("dfmOrderId"));
            // Loading runs in the dialog's runnable, but initState hands the order to the view, so
            // it runs through main.runNow. If no project was loaded, the screen is left without a
            // model.
            main.runNow(() -> {
                if(loadedProject != null) {
                    initState(loadedProject, loadedOrder);
                }
            });
        });
    }
    
    
    /**
     * Besides storing both fields, this records the project's store location as the last used one,
     * passes the order to the view and sets the project as the working project.
     */
    protected void initState(@NotNull CWProjectAbstractPrints project, DfmOrder order)
    {
        mProject = project;
        mOrder = order;
        
        StoreLocation storeLocation = UtilStoreLocation.getStoreLocation(project);
        UtilStoreLocation.saveLastStoreLocation(getContext(), storeLocation);
        
        mViewChooseTransfer.setModel(order);
        
        
        AbsActivityCewe.setWorkingProject(getContext(), project);
        
        
    }
    
    @Override
    public Bundle onSaveInstanceState()
    {
        // Sets the working project again before saving. Both ids are read from mProject and
        // mOrder, so initState must have run by now.
        AbsActivityCewe.setWorkingProject(getContext(), mProject);
        Bundle bundle = super.onSaveInstanceState();
        return new UtilBundle.BundleBuilder(bundle)
                .putString("projectId", mProject.getId())
                .putString("dfmOrderId", mOrder.getId()).getBundle();
    }
    
    
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        mViewChooseTransfer.layout(l, t, r, b);
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        mViewChooseTransfer.measure(widthMeasureSpec, heightMeasureSpec);
    }
    
    
    @Override
    protected boolean releasePriorStateChange(final Runnable justGo)
    {
        // Going back to the print list discards the cart and the pending order, as in the
        // payment screen.
        if(!getController().isGoingForward() && AbsUIS_PrintList.class.isAssignableFrom(getController().getLastStateFromHistory())) {
            CWMCart cart = AbsApplicationCewe.getInstance(getContext()).getCEWEModuleManager().getModule(CWMCart.class);
            cart.switchToCart(null);
            if(mOrder != null) {
                DfmOrderManager.removeOrder(getContext(), mOrder);
            }
        }
        // Always returns false and never calls justGo.
        return false;
    }
    
    @Override
    public boolean dispatchBackButtonClick()
    {
        getController().goBackward();
        return true;
    }
    

}
