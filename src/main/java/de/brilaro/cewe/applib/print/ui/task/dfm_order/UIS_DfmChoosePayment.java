/*
 * Screen where the user chooses to pay in store or over the internet for a pending prints order.
 * The choice is stored in the cart, and the XTCI service's supported variants then decide the next
 * step. If internet transfer is possible, the flow moves on to the transfer-choice screen.
 * Otherwise the order is marked as not transferred online and the non-sticky code screen is shown.
 * The project and order come from the constructor or, after a restore, are reloaded by id from the
 * saved Bundle inside a waiting dialog. Going back to a print list drops the cart and removes the
 * order.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order;

import android.os.Bundle;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.view.ViewChoosePayment;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.core.log.Log;

public class UIS_DfmChoosePayment extends AbsUIS
{
    
    CWProjectAbstractPrints mProject;
    DfmOrder                mOrder;
    ViewChoosePayment       mContent;
    /**
     * Kept so onSaveInstanceState can pass the same ids on if a save happens before the background
     * load has set the project and order.
     */
    Bundle                  mRestoreState;
    
    
    public UIS_DfmChoosePayment(final UIController controller) throws SwitchingException
    {
        super(controller, UIS_DfmChooseTransfer.class.getName());
        
        // Any error reported by the view sends the controller one step back.
        mContent = new ViewChoosePayment(getContext()) {
            @Override
            protected void onError(Throwable t)
            {
                controller.goBackward();
            }
        };
        
        addView(mContent);
        
        setBackgroundColor(getContext().getResources().getColor(R.color.white), false);
        
        getActionbarConfigurator().clear()
                .setTitle(de.brilaro.cewe.applib.print.R.string.dfm_choose_pay_title)
                .setHierarchyUpAction(item -> dispatchBackButtonClick())
                .apply();
        
        // The first action handles paying in store, the second paying over the internet.
        mContent.setChoiceActions(this::onClickPayInStore, this::onClickPayPerInternet);
    }
    
    public UIS_DfmChoosePayment(final UIController controller, CWProjectAbstractPrints project, DfmOrder order) throws SwitchingException
    {
        this(controller);
        setProject(project);
        setOrder(order);
    }
    
    public UIS_DfmChoosePayment(final UIController controller, Bundle instanceState) throws SwitchingException
    {
        this(controller);
        mRestoreState = instanceState;
        // Project and order are loaded inside the waiting dialog's runnable, so mProject and
        // mOrder stay null until it has run.
        WaitingDialog.forRunnable(getContext(), false, null, () -> {
            CWProjectAbstractPrints project = (CWProjectAbstractPrints) AbsActivityCewe.getOrLoadWorkingProject(getContext(), instanceState.getString("projectId"));
            DfmOrder order                  = DfmOrderManager.getById(getContext(), instanceState.getString("dfmOrderId"));
            setProject(project);
            setOrder(order);
        });
    }
    
    @Override
    public Bundle onSaveInstanceState()
    {
        // While the restore load is still pending, the ids from the restore Bundle are written
        // again, so a second save does not lose them.
        if((mProject == null || mOrder == null) && mRestoreState != null) {
            return new UtilBundle.BundleBuilder(super.onSaveInstanceState())
                   .putString("projectId", mRestoreState.getString("projectId"))
                   .putString("dfmOrderId", mRestoreState.getString("dfmOrderId")).getBundle();
        }
        // Outside that case the project must be set, and mOrder must be set too, because its id is
        // read unconditionally below.
        if(mProject == null) {
            throw new IllegalStateException();
        }
        Bundle bundle = super.onSaveInstanceState();
        
        return new UtilBundle.BundleBuilder(bundle)
               .putString("projectId", mProject.getId())
               .putString("dfmOrderId", mOrder.getId()).getBundle();
    }
    
    public void setProject(CWProjectAbstractPrints project)
    {
        mProject = project;
        // Also sets the project as the activity's working project, so it is shared beyond this
        // screen.
        AbsActivityCewe.setWorkingProject(getContext(), project);
    }
    
    public void setOrder(DfmOrder order)
    {
        mOrder = order;
    }
    
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        mContent.layout(l, t, r, b);
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        mContent.measure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected boolean releasePriorStateChange(final Runnable justGo)
    {
        // Going back to the print list abandons the flow: the cart is switched off and the
        // pending order is removed with its local files.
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
    
    protected void onClickPayInStore()
    {
        updateCartAndContinue(PaymentMethod.PAYMENT_AT_STORE);
    }
    
    protected void onClickPayPerInternet()
    {
        updateCartAndContinue(PaymentMethod.CREDIT_CARD);
    }
    
    /**
     * The payment method is set before the check because isInternetTransferPossible reads it back
     * from the cart to pick the variant to ask the service about.
     */
    protected void updateCartAndContinue(final PaymentMethod paymentMethod)
    {
        WaitingDialog.forRunnable(getContext(), true, null, () -> {
            CWMCart cart = AbsApplicationCewe.getInstance(getContext()).getCEWEModuleManager().getModule(CWMCart.class);
            cart.getProperties().setPaymentMethod(paymentMethod);
            cart.commit();
            CWMXTCIService xtci                = getCEWE().getModule(CWMXTCIService.class);
            boolean        isInternetPossible = UIS_DfmChooseTransfer.isInternetTransferPossible(cart, xtci.getXTCI());
            if(isInternetPossible) {
                final UIController controller = getController();
                UIStates.setGoing(UIStates.UIDirection.Forward, controller, () -> new UIS_DfmChooseTransfer(controller, mProject, mOrder));
            } else {
                Log.d(getClass(), "clickTransferByCable");
                // Cable path: saves the project's store as the last used one, sets the cart input
                // source to KIOSK and commits it, and marks the order as not online through
                // DfmOrderManager so the change is saved. It then moves forward to the non-sticky
                // code screen.
                WaitingDialog.forRunnable(getContext(), false, null, () -> {
                    UtilStoreLocation.saveLastStoreLocation(getContext(), UtilStoreLocation.getStoreLocation(mProject));
                    AbsActivityCewe.setWorkingProject(getContext(), mProject);
    
                    cart.getProperties().setInputSource(InputSource.KIOSK);
                    cart.commitNow();
    
                    DfmOrderManager.updateOrder(getContext(), mOrder, () -> mOrder.setTransferOnline(false));
                    UIController controller = UIController.getInstance(getContext());
                    UIStates.setGoing(UIStates.UIDirection.Forward, controller, () -> new UIS_DfmNonStickyCode(controller, mOrder));
                });
            }
        });
    }
    
}
