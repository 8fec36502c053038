/*
 * Binds and releases the text view of DialogSSLFail.ViewSSLFail. The constructor looks up
 * view_ssl_fail_text under the source view and assigns it to mText, and unbind clears that field
 * again.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class DialogSSLFail$ViewSSLFail_ViewBinding implements Unbinder {
  private DialogSSLFail.ViewSSLFail target;

  @UiThread
  public DialogSSLFail$ViewSSLFail_ViewBinding(DialogSSLFail.ViewSSLFail target) {
    // Uses the target view itself as the root for the lookup.
    this(target, target);
  }

  @UiThread
  public DialogSSLFail$ViewSSLFail_ViewBinding(DialogSSLFail.ViewSSLFail target, View source) {
    this.target = target;

    target.mText = Utils.findRequiredViewAsType(source, R.id.view_ssl_fail_text, "field 'mText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogSSLFail.ViewSSLFail target = this.target;
    // A second unbind call fails here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mText = null;
  }
}
