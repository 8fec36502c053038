/*
 * Fills ViewPageItem's annotated fields from views looked up by id in a source view, and nulls
 * them again on unbind. ButterKnife's findRequired lookups throw if an id is missing or has the
 * wrong type, so the layout must contain all three ids.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class ViewPageItem_ViewBinding implements Unbinder {
  private ViewPageItem target;

  @UiThread
  public ViewPageItem_ViewBinding(ViewPageItem target) {
    // Using the item as its own source means the ids are searched in the item's own view
    // hierarchy.
    this(target, target);
  }

  @UiThread
  public ViewPageItem_ViewBinding(ViewPageItem target, View source) {
    this.target = target;

    target.mDescriptionsView = Utils.findRequiredViewAsType(source, R.id.page_item_descriptions_layout, "field 'mDescriptionsView'", LinearLayout.class);
    target.mSubtitleView = Utils.findRequiredViewAsType(source, R.id.page_item_subtitle, "field 'mSubtitleView'", TextView.class);
    target.mBarView = Utils.findRequiredView(source, R.id.page_item_bar, "field 'mBarView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewPageItem target = this.target;
    // Clearing target first makes a second unbind throw instead of silently running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDescriptionsView = null;
    target.mSubtitleView = null;
    target.mBarView = null;
  }
}
