/*
 * Binds the settings view's push switch and info text to views found by id in a source view, and
 * clears them again on unbind. The constructor must run before unbind, and unbind can run only
 * once.
 */
package de.brilaro.cewe.applib.core.ui.task.appsettings;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class ViewAppSettings_ViewBinding implements Unbinder {
  private ViewAppSettings target;

  @UiThread
  public ViewAppSettings_ViewBinding(ViewAppSettings target) {
    // Uses the target itself as the view to search when no separate source view is given.
    this(target, target);
  }

  @UiThread
  public ViewAppSettings_ViewBinding(ViewAppSettings target, View source) {
    this.target = target;

    // The Butter Knife lookup fails when the id is missing or the view has a different type, so
    // the layout must contain both views.
    target.mOrderPushSwitch = Utils.findRequiredViewAsType(source, R.id.order_push_switch, "field 'mOrderPushSwitch'", Switch.class);
    target.mOrderPushInfo = Utils.findRequiredViewAsType(source, R.id.order_push_info, "field 'mOrderPushInfo'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewAppSettings target = this.target;
    // A second unbind throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mOrderPushSwitch = null;
    target.mOrderPushInfo = null;
  }
}
