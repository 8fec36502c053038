/*
 * Shows an order's access code on a screen that back cannot leave. No hierarchy-up action is
 * installed, and the back button is consumed without moving. The action bar gets a custom view
 * without logos and is marked to be respected in layout, and the code view is built once from the
 * order passed in.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order;

import androidx.annotation.StringRes;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.views.ViewActionbarCustomSC;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.view.ViewDfmCode;

public class UIS_DfmStickyCode<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity>
{

   public UIS_DfmStickyCode(final UICtrl controller, DfmOrder order) throws SwitchingException
   {
      super(controller, UIS_DfmStickyCode.class.getName());
      // backable is false, so setupActionBar installs no hierarchy-up action.
      setupActionBar(controller, R.string.dfm_print_photos, false);
      setBackgroundColor(getContext().getResources().getColor(R.color.white), false);
      addView(ViewDfmCode.fromOrder(getContext(), order));
   }

   private void setupActionBar(UICtrl controller, @StringRes int idTitle, boolean backable)
   {
      final UIController.CWActionbarConfigurator ac = getActionbarConfigurator();
      ac.setTitle(idTitle);
      ac.setCustomView(ViewActionbarCustomSC.createWithoutLogos(controller));
      if(backable) {
         ac.setHierarchyUpAction(item -> dispatchBackButtonClick());
      }
      ac.setRespectInLayout(true);
      ac.apply();
   }

   /**
    * Returns true without calling goBackward, so the press is consumed and the state does not
    * change.
    */
   @Override
   public boolean dispatchBackButtonClick()
   {
      // no back step allowed
      return true;
   }
}
