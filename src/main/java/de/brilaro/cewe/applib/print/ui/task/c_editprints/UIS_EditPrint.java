/*
 * A UI state that hosts a ViewEditPrint for editing the prints of a print project. The constructor
 * merges the project's data source pool and sets the VFS cache on it. It then hands the pool, the
 * prints, the focused position, the print types and the previews to the view. The action bar's
 * delete action removes the current print, pushes a history version, and then either shows an undo
 * snackbar or switches back to the print list if no print is left. Leaving the state saves the
 * project on a forked thread while mNeedsSave is still set, then runs the state switch on the main
 * thread.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints;

import android.view.MenuItem;

import com.google.android.material.snackbar.Snackbar;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.history.HistoryDescriptor;

import java.util.List;

import std.datasource.DataSourcePool;
import std.datasource.VFS;

public class UIS_EditPrint<UICtrl extends UIController<?>,
        Activity extends WDYActivity>
        extends AbsUIS<UICtrl, Activity>
{

    private       CWProjectAbstractPrints mProject;
    private ViewEditPrint   mViewEditPrint;
    private DataSourcePool  mDsp;
    private List<PrintType> mPrintTypes;
    /**
     * Starts true. Deleting a print and the up action both clear it, so releasePriorStateChange
     * skips the auto save on those exit paths.
     */
    private boolean mNeedsSave = true;
    private ImagePreviews mImagePreviews;

    public UIS_EditPrint(UICtrl controller, CWProjectAbstractPrints project, String snackBarText, int focusedPosition, List<PrintType> printTypes, ImagePreviews imagePreviews) throws SwitchingException
    {
        super(controller, snackBarText);
        this.mImagePreviews = imagePreviews;
        this.mProject = project;
        this.mPrintTypes = printTypes;
        // Both arguments are ignored; the call ends in the one-argument overload, which sets the
        // print list title and installs every action bar handler.
        setActionbarTitle(null, null);
        setBackgroundColor(mContext.getResources().getColor(R.color.light_background), false);

        // The view reads image data through this merged pool, which gets the VFS cache before it
        // is passed on.
        mDsp = DataSourcePool.merge(mProject.getDSPool());
        mDsp.setCache(VFS.getCache());

        mViewEditPrint = new ViewEditPrint(getContext());
        mViewEditPrint.setModel(mDsp, project.getPrints(), focusedPosition, mPrintTypes, mImagePreviews);
        addView(mViewEditPrint);
    }

    private void updateView()
    {
        // Reloads the pager from the project's current print list after a delete or an undo, then
        // refreshes the options menu.
        mViewEditPrint.updateModelPrints(mProject.getPrints());
        ((UIController) mController).getActivity().invalidateOptionsMenu();
    }

    private void setActionbarTitle(Integer something, String somethingelse)
    {
        setActionbarTitle(mContext.getString(R.string.uis_printlist_title));
    }

    public CWProjectAbstractPrints getProject()
    {
        return mProject;
    }

    @Override
    protected boolean releasePriorStateChange(final Runnable switchState)
    {
        // The save runs off the main thread, and switchState is handed to main.run only after the
        // save call returns, so the switch happens after the save.
        Forked.fork(() ->
        {
            if (mProject != null && mNeedsSave)
            {
                mProject.save(CWProject.SafeKind.Auto).logErr();

            }
            main.run(switchState);
        });

        return true;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int width = ((UIController) mController).getWidth();
        final int height = ((UIController) mController).getHeight();

        // Places the single child at left 0 and top t with its measured size; the controller's
        // width and height do not affect the placement.
        mViewEditPrint.layout(0, t, mViewEditPrint.getMeasuredWidth() + 0, mViewEditPrint.getMeasuredHeight() + t);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The specs pass unchanged to the only child, which sizes itself.
        mViewEditPrint.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean dispatchBackButtonClick()
    {
        // Back is always consumed and leads to the prior state.
        goBackToPriorUIState();
        return true;
    }

    public void backOnUndo()
    {
        goBackToPriorUIState();
    }

    private void deleteItem(int pos)
    {
        // A negative position means no current page, so nothing is removed.
        if (pos < 0)
        {
            return;
        }

        // The save flag is cleared before the removal. The removal acts on the list that getPrints
        // returns, which dispatchUndoSnapshot then checks for emptiness.
        mNeedsSave = false;
        List<Print> prints = getProject().getPrints();
        prints.remove(pos);

        dispatchUndoSnapshot(mContext.getString(R.string.ph_removed_photo));
    }

    private void dispatchUndoSnapshot(final String message)
    {
        // The model is recorded in history after the removal, with the message attached, so the
        // undo action below has a version to work from.
        mProject.getHistoryProvider(mProject).pushVersion(mProject.getModel().get(), message);

        // With no prints left, no snackbar is shown; the same message goes to the backward switch
        // to the print list.
        if (mProject.getPrints().isEmpty())
        {
            // if the deletion emptied the list: go back to list
            ProjectSpecifics.switchToUISPrintList(UIStates.UIDirection.Backward, (UIController) mController, "went back with snackBarText: " + message, mProject, false, true, message);
        }
        else
        {
            Snackbar.make(mViewEditPrint, message, Snackbar.LENGTH_LONG)
                    .setAction(((UIController<?>) mController).getResources().getString(R.string.actionbar_undo), v ->
                    {
                        // A null result from undo leaves the project and the view untouched;
                        // otherwise the project is restored and the pager reloaded.
                        HistoryDescriptor undo = mProject.getHistoryProvider(mProject).undo();
                        if (undo != null)
                        {
                            mProject.restoreFromHistory(undo);
                            updateView();
                        }
                    }).show();
            // Refreshes at once, so the deleted print disappears while the snackbar is still
            // showing.
            updateView();
        }

    }

    private void setActionbarTitle(String title)
    {
        getActionbarConfigurator()
                .setHierarchyUpAction(title, item ->
                {
                    // Leaving through the up action skips the auto save, because the flag is
                    // cleared before goBackUpAction.
                    mNeedsSave = false;
                    goBackUpAction();
                })
                .showNext(new StandardActionbarConfigurator.OnMenuItemClicked()
                {
                    @Override
                    public void onMenuItemClicked(MenuItem menuItem)
                    {

                    }
                })
                .setActionbarMenu(R.menu.menu_action_delete)
                .addAction(R.id.action_delete, item ->
                {
                    // getPosition blocks until the view has finished loading; deleteItem also
                    // rejects negative values.
                    if (mViewEditPrint.getPosition() >= 0)
                    {
                        deleteItem(mViewEditPrint.getPosition());
                    }
                })
                .apply();
    }
}
