/*
 * Handles the actions offered on a project entry in the shopping cart: changing its quantity,
 * removing it after confirmation, editing it, adding a recipient and duplicating it. Quantity
 * changes and removals modify the cart and then call the subclass's update to refresh the screen.
 * Adding a recipient and duplicating both copy the project in a background task shown with a
 * non-cancelable progress dialog, and only a successful copy opens an editor and shows a snackbar
 * on the main thread. Subclasses supply the refresh, the check whether the screen is leaving and
 * the way a workspace project is opened.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import com.google.android.material.snackbar.Snackbar;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.ShoppingCartAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps.ModelHelper;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;

import java.io.IOException;

import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;

public abstract class ShoppingCartProjectActionCallback implements ProjectActionCallback
{
    private UIController mController;
    private CWWorkspace  mWorkspace;

    public ShoppingCartProjectActionCallback(UIController controller, CWWorkspace workspace)
    {
        mController = controller;
        mWorkspace = workspace;
    }

    /**
     * Replaces the cart order with one carrying the new count, then refreshes.
     */
    @Override
    public void onQuantityChange(ModelProject p, int quantity)
    {
        setOrderCount(p.getCartOrder(), quantity);
        update();
    }

    @Override
    public void onOrderRemove(final ModelProject order)
    {
        // The plural resource is resolved for a single product.
        String message = mController.getContext().getResources()
                                    .getQuantityString(R.plurals.cart_confirm_delete_x_product, 1);
        Log.d(getClass(), "### isDisappearing(): " + isDisappearingOrDisappeared());
        // No dialog is shown while the screen is leaving; the controller also stays enabled then.
        if (isDisappearingOrDisappeared())
        {
            return;
        }
        // The controller is disabled while the dialog is up. The dismiss listener re-enables it
        // after either button, and the dialog is made non-cancelable so only the buttons close it.
        mController.setEnabled(false);
        Dlg.buildMessage(mController.getContext())
           .setMessage(message)
           .addButtonCancel((Dialog diag) ->
                            {
                                diag.dismiss();
                            })
           .addButtonYes((Dialog diag) ->
                         {
                             diag.dismiss();
                             // Removes the order, reports the removal to analytics, then refreshes
                             // the list.
                             ModelHelper.removeOrder(order.getCartOrder(), mController);
                             mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                                 .eventShoppingCart(ShoppingCartAction.SCREMOVE);
                             update();
                         })
           .setOnDismissListener((diag, byButton) ->
                                 {
                                     mController.setEnabled(true);
                                 })
           .setCancelable(false)
           .create()
           .show();
    }

    @Override
    public void onOrderEdit(ModelProject p)
    {
        // The project is opened by the last segment of the id stored in the project's summary.
        String globalId = p.getProjectSummary().get(DTId.class).assertOk().get().getLastSegment();
        openWorkspaceProject(mWorkspace, globalId);
    }

    @Override
    public void onAddRecipient(final ModelProject project)
    {
        // The copy runs in the background; its result is typed as a project or a data source
        // error.
        TaskWithProgress<CWProject<?>, Float> copyProjectTask = TaskWithProgress
                .create(Exec.inBackground(), Float.class,
                        (ctx) -> (Result<CWProject<?>, DSErr>) mWorkspace.createCopy(project.getProjectId()));


        // Runs on the main thread. A successful copy opens the postcard editor and shows a
        // snackbar that stays until OK is pressed.
        copyProjectTask.whenDone(Exec.inMain(), (result) ->
        {
            if (result.isOk())
            {
                CWProject<?> uiProject = result.get();

                ProjectSpecifics.switchToUISPostcard(UIStates.UIDirection.Forward,
                                                     mController,
                                                     "open cloned postcard",
                                                     uiProject,
                                                     false, true);

                Snackbar snackbar = Snackbar.make(
                        mController.getContentView(),
                        mController.getContext().getString(R.string.online_projects_queue_job_clone_success),
                        Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.button_ok, view -> snackbar.dismiss());
                snackbar.show();
            }

            return Result.none();
        });

        // The progress dialog cannot be cancelled, so the user waits for the copy to finish.
        Dlg.showTask(mController.getContext(), Optional.none(),
                     ViewProgressTaskList.TaskType.NOT_CANCELABLE, copyProjectTask);
    }

    @Override
    public void onProjectDuplicate(final ModelProject project)
    {

        TaskWithProgress<CWProject<?>, Float> copyProjectTask = TaskWithProgress
                .create(Exec.inBackground(), Float.class,
                        (ctx) ->
                        {
                            // Duplicating copies the project and then renames it to "copy of" its
                            // display name in a transaction. A failure in either step ends the
                            // task with that error.
                            Result<CWProject<?>, DSErr> rProjectCopy = (Result<CWProject<?>, DSErr>) mWorkspace
                                    .createCopy(project.getProjectId());
                            if (rProjectCopy.hasErr())
                            {
                                return Result.err(rProjectCopy.getErr());
                            }

                            String copyOfText = mController.getContext()
                                                           .getString(R.string.pm_copy_of,
                                                                      rProjectCopy.get().getDisplayName());
                            Result<None, DSErr> result = DS.executeTransaction(
                                    rProjectCopy.get().getData(), DataSource.IsolationLevel.Default,
                                    (tx) -> Scrapers.writeProjectName(tx, copyOfText));
                            if (result.hasErr())
                            {
                                return Result.err(result.getErr());
                            }
                            return rProjectCopy;
                        });

        copyProjectTask.whenDone(Exec.inMain(), (result) ->
        {
            if (result.isOk())
            {
                CWProject<?> uiProject = result.get();
                // Unlike adding a recipient, the duplicate is opened with the general editor
                // switch, not the postcard one.
                ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward,
                                             mController,
                                             "open cloned postcard",
                                             uiProject,
                                             false);
                Snackbar snackbar = Snackbar.make(
                        mController.getContentView(),
                        mController.getContext().getString(R.string.online_projects_queue_job_clone_success),
                        Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.button_ok, view -> snackbar.dismiss());
                snackbar.show();
            }

            return Result.none();
        });

        Dlg.showTask(mController.getContext(), Optional.none(),
                     ViewProgressTaskList.TaskType.NOT_CANCELABLE, copyProjectTask);
    }

    /**
     * Changes a count by removing the order and appending a new one with the same id and content
     * id. The order therefore moves to the end of the cart's list. Nothing changes unless the
     * removal returns the same order instance, and a failed commit is only logged.
     */
    private void setOrderCount(Order order, int newQuantity)
    {
        if (order == null)
        {
            throw new IllegalArgumentException("null order not allowed");
        }
        final Cart cart = mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart();
        Order oldOrder = ModelHelper.removeOrder(order, mController);
        if (order == oldOrder && oldOrder != null)
        {
            Order newOrder = new Order(oldOrder.getId(), oldOrder.getContentId(), newQuantity);
            cart.getOrders().add(newOrder);
            // commit is mandatory;
            try
            {
                cart.commit();
            } catch (IOException e)
            {
                Log.d(this.getClass(), e.getMessage());
            }
        }
    }

    /**
     * Checked before showing the remove dialog.
     */
    protected abstract boolean isDisappearingOrDisappeared();

    /**
     * Called after every cart change made here to refresh the shown list.
     */
    protected abstract void update();

    /**
     * Receives the last segment of the project's id from onOrderEdit.
     */
    protected abstract void openWorkspaceProject(CWWorkspace workspace, String projectId);
}
