/*
 * Fills and clears the three view fields of a ViewChoiceTransferPerInternet. The constructor looks
 * each one up by id in the source view and casts it to TextView, and unbind() sets all three back
 * to null.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.print.R;

public class ViewChoiceTransferPerInternet_ViewBinding implements Unbinder {
  private ViewChoiceTransferPerInternet target;

  @UiThread
  public ViewChoiceTransferPerInternet_ViewBinding(ViewChoiceTransferPerInternet target) {
    // With no separate source, the target view itself is searched for the ids.
    this(target, target);
  }

  @UiThread
  public ViewChoiceTransferPerInternet_ViewBinding(ViewChoiceTransferPerInternet target,
      View source) {
    this.target = target;

    target.mInfo = Utils.findRequiredViewAsType(source, R.id.info, "field 'mInfo'", TextView.class);
    target.mTransferButton = Utils.findRequiredViewAsType(source, R.id.transfer_button, "field 'mTransferButton'", TextView.class);
    target.mRegistrationNeededView = Utils.findRequiredViewAsType(source, R.id.registration_needed, "field 'mRegistrationNeededView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewChoiceTransferPerInternet target = this.target;
    // A second unbind throws; clearing target first is what marks this binding as used.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mInfo = null;
    target.mTransferButton = null;
    target.mRegistrationNeededView = null;
  }
}
