/*
 * Wraps a ViewMyAccount as a UI state and makes it the only child this state measures and lays
 * out. The constructor builds the view, gives it an action-bar callback and a back listener, and
 * then adds it. Back presses from the host go to the view. The view either steps back within its
 * own pages or calls the listener, which leaves this state through goBackToPriorUIState.
 * setupActionBar is the callback the view uses to set its title, an up action that runs the same
 * back handling, and a custom view without logos.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.views.ViewActionbarCustomSC;
import de.brilaro.core.log.Log;

public class UIS_MyAccount<UICtrl extends UIController<?>, Activity extends WDYActivity> extends
        AbsUIS<UICtrl, Activity> {

    private ViewMyAccount mViewMyAccount;


    public UIS_MyAccount(final UICtrl controller, String name, View... views)
            throws SwitchingException {
        super(controller, name, views);

        setBackgroundColor(Color.WHITE, false);


        // createViewMyAccount is protected, so a subclass can supply its own ViewMyAccount here
        // before any of the wiring below runs.
        mViewMyAccount = createViewMyAccount(getContext());

        // The callback has to be set before enableActionBar. enableActionBar does nothing until
        // the view has run init, and from then on the view calls this callback itself.
        mViewMyAccount.setActionBarCallback(this::setupActionBar);
        mViewMyAccount.enableActionBar();

        mViewMyAccount.setBackButtonListener((v) -> goBackToPriorUIState());

        addView(mViewMyAccount);
    }


    private void setupActionBar(String title) {
        StandardActionbarConfigurator actionbarConfigurator =
                mController.getActionbarConfigurator();
        Log.w(getClass(), "Setting ActionBarCustomViewTitle from UIS_MyAccount! " +
                "(Title: " + title + ")");
        // The action-bar up arrow goes through dispatchBackButtonClick, so it behaves exactly like
        // the hardware back button.
        actionbarConfigurator.setHierarchyUpAction(title, item -> dispatchBackButtonClick());
        Log.w(getClass(), "Setting ActionBarCustomView from UIS_MyAccount! " +
                "(No title)");
        View customView = ViewActionbarCustomSC.createWithoutLogos(mController);
        actionbarConfigurator.setCustomView(customView);
        actionbarConfigurator.setRespectInLayout(true);
        actionbarConfigurator.apply();
    }

    protected ViewMyAccount createViewMyAccount(Context context) {
        return new ViewMyAccount(context);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The single child receives the same bounds and measure specs as this state.
        mViewMyAccount.layout(l, t, r, b);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mViewMyAccount.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean dispatchBackButtonClick() {
        return mViewMyAccount.dispatchBackButtonClick();
    }


    @Override
    protected boolean releasePriorStateChange(Runnable callback) {
        return false;
    }
}
