/*
 * Shows an order's access code through ViewDfmCode and lets back move one state backward.
 * isBackStateNode returns false, and releasePriorStateChange always returns false without calling
 * justGo. The view is built once from the order passed to the constructor.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.view.ViewDfmCode;

import org.jetbrains.annotations.NotNull;

public class UIS_DfmNonStickyCode extends AbsUIS
{

    public UIS_DfmNonStickyCode(final UIController controller, @NotNull final DfmOrder order) throws SwitchingException
    {
        super(controller, UIS_DfmNonStickyCode.class.getName());
        setBackgroundColor(getContext().getResources().getColor(R.color.white), false);

        getActionbarConfigurator().clear()
                .setHierarchyUpAction(item -> dispatchBackButtonClick())
                .setTitle(R.string.dfm_print_photos)
                .apply();

        addView(ViewDfmCode.fromOrder(getContext(), order));

    }

    @Override
    protected boolean releasePriorStateChange(final Runnable justGo)
    {
        return false;
    }

    @Override
    public boolean dispatchBackButtonClick()
    {
        getController().goBackward();
        return true;
    }

    @Override
    public boolean isBackStateNode()
    {
        return false;
    }
}
