package de.brilaro.cewe.applib.core.ui.task;

import android.content.Context;

import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.views.ViewMenuItemIconText;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.task.order_status.OrderInfoQueryActivity;
import de.brilaro.core.concurrent.Interrupt;

/**
 * Creates the standard side menu items, which need no further configuration and do not depend on any other ui state.
 */

public class StandardSideMenu
{


    /**
     * Returns the "info" menu item that opens the order info query, or null when order info is
     * disabled in the photoworld configuration or the lookup fails in any way; callers must handle
     * null.
     */
    public static IOnClickRunnable getSideMenuItemOrderInfo(Context context)
    {
        try
        {
            if (!AbsApplicationCewe.getInstance(context).getCEWEModuleManager().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getOrderinfoEnabled())
            {
                return null;
            }
            else
            {
                // add click event to order status
                return new ViewMenuItemIconText.MenuItemIconText(0,
                                                                 "info",
                                                                 () -> OrderInfoQueryActivity.start(context));
            }
        }
        catch (Throwable th)
        {
            // Any failure, including an interruption buried in the cause chain, yields null. The
            // interrupt flag is set again so code further up the thread still sees the
            // interruption.
            if (Interrupt.traceContainsInterrupt(th))
            {
                // reset interrupt state for saveness
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

}
