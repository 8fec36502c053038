/*
 * Binds the decor layout's views into a DecorViewBinding's fields by resource id and clears them
 * again on unbind. Only the image view is required. The other three may be absent from the
 * inflated layout and then stay null, which UtilProductsDecor uses to choose the simple teaser
 * variant.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.brilaro.cewe.cewefotowelt.R;

public class UtilProductsDecor$DecorViewBinding_ViewBinding implements Unbinder {
  private UtilProductsDecor.DecorViewBinding target;

  @UiThread
  public UtilProductsDecor$DecorViewBinding_ViewBinding(UtilProductsDecor.DecorViewBinding target,
      View source) {
    this.target = target;

    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    target.customer_care_headline = Utils.findOptionalViewAsType(source, R.id.customer_care_first_line, "field 'customer_care_headline'", TextView.class);
    target.customer_care_second_line = Utils.findOptionalViewAsType(source, R.id.customer_care_second_line, "field 'customer_care_second_line'", TextView.class);
    target.client_area = Utils.findOptionalViewAsType(source, R.id.client_area, "field 'client_area'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UtilProductsDecor.DecorViewBinding target = this.target;
    // A second unbind throws rather than clearing the fields of an instance that was already
    // released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.customer_care_headline = null;
    target.customer_care_second_line = null;
    target.client_area = null;
  }
}
