/*
 * Assigns ViewMaicEvents' list field by its id in a source view, and unbind clears it and the
 * target; a second unbind throws IllegalStateException.
 */
package de.brilaro.cewe.applib_book.maic.views;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.book.R;

public class ViewMaicEvents_ViewBinding implements Unbinder {
  private ViewMaicEvents target;

  @UiThread
  public ViewMaicEvents_ViewBinding(ViewMaicEvents target) {
    this(target, target);
  }

  @UiThread
  public ViewMaicEvents_ViewBinding(ViewMaicEvents target, View source) {
    this.target = target;

    // This fails when the id is absent or the view is not a ListView.
    target.mList = Utils.findRequiredViewAsType(source, R.id.list, "field 'mList'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewMaicEvents target = this.target;
    // A repeated call fails here because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mList = null;
  }
}
