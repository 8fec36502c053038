/*
 * Binds ViewMyAccountDeletePaymentData's progress, text and button fields to views by id. Button
 * clicks are routed to onClickDeletePaymentData through a debouncing listener. unbind clears the
 * fields and the click listener and may be called only once.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class ViewMyAccountDeletePaymentData_ViewBinding implements Unbinder {
  private ViewMyAccountDeletePaymentData target;

  /**
   * Holds the button so unbind can remove its click listener after the target's field has been
   * cleared.
   */
  private View view2131427449;

  @UiThread
  public ViewMyAccountDeletePaymentData_ViewBinding(ViewMyAccountDeletePaymentData target) {
    // Uses the target view itself as the root for the id lookups.
    this(target, target);
  }

  @UiThread
  public ViewMyAccountDeletePaymentData_ViewBinding(final ViewMyAccountDeletePaymentData target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or has the wrong type, and the message
    // names the field.
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgress'", ProgressBar.class);
    target.mText = Utils.findRequiredViewAsType(source, R.id.text, "field 'mText'", TextView.class);
    // A single lookup serves both the button field and the click method, so both are named in the
    // failure message.
    view = Utils.findRequiredView(source, R.id.button, "field 'mButton' and method 'onClickDeletePaymentData'");
    target.mButton = Utils.castView(view, R.id.button, "field 'mButton'", Button.class);
    view2131427449 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDeletePaymentData();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewMyAccountDeletePaymentData target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgress = null;
    target.mText = null;
    target.mButton = null;

    view2131427449.setOnClickListener(null);
    view2131427449 = null;
  }
}
