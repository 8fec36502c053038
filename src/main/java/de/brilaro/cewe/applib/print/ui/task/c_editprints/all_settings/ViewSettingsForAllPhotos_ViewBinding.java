/*
 * Connects a ViewSettingsForAllPhotos to the views of its layout. The constructor looks up each id
 * in the source view, stores the view in the target's field and hangs onClickNext on the positive
 * button. unbind reverses this by clearing the fields and the listener, and may be called only
 * once. The one-argument constructor uses the target itself as the source, so the views must lie
 * inside it.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.AbsViewRaisedButtonBar;
import de.brilaro.cewe.applib.print.R;

/**
 * Binds the settings layout's views onto the target's fields and wires the positive button to
 * onClickNext.
 */
public class ViewSettingsForAllPhotos_ViewBinding implements Unbinder {
  private ViewSettingsForAllPhotos target;

  private View viewPositiveBtn;

  @UiThread
  public ViewSettingsForAllPhotos_ViewBinding(ViewSettingsForAllPhotos target) {
    this(target, target);
  }

  @UiThread
  public ViewSettingsForAllPhotos_ViewBinding(final ViewSettingsForAllPhotos target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws IllegalStateException naming the field when the id is missing or
    // of another type, so a layout change fails here rather than later with a null.
    target.bottomFrame = Utils.findRequiredViewAsType(source, R.id.settings_for_all_photos_bottom_frame, "field 'bottomFrame'", CoordinatorLayout.class);
    target.topFrame = Utils.findRequiredView(source, R.id.settings_for_all_photos_top_frame, "field 'topFrame'");
    target.placeholderImage = Utils.findRequiredViewAsType(source, R.id.settings_for_all_photos_placeholder_image, "field 'placeholderImage'", ImageView.class);
    target.priceText = Utils.findRequiredViewAsType(source, R.id.settings_for_all_photos_price_text, "field 'priceText'", TextView.class);
    target.bottomBar = Utils.findRequiredViewAsType(source, R.id.view_bottom_bar, "field 'bottomBar'", AbsViewRaisedButtonBar.class);
    target.bottom_bar_info_icon = Utils.findRequiredViewAsType(source, R.id.view_bottom_bar_info_icon, "field 'bottom_bar_info_icon'", ImageView.class);
    target.editPrintSettings = Utils.findRequiredViewAsType(source, R.id.edit_print_settings, "field 'editPrintSettings'", ViewEditPrintSettings.class);
    view = Utils.findRequiredView(source, R.id.view_bottom_bar_positive_btn, "method 'onClickNext'");
    // Kept so that unbind can remove the listener from the same view.
    viewPositiveBtn = view;
    // The debouncing listener drops clicks that come right after the previous one, so a double tap
    // does not call onClickNext twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickNext();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewSettingsForAllPhotos target = this.target;
    // The target is nulled on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bottomFrame = null;
    target.topFrame = null;
    target.placeholderImage = null;
    target.priceText = null;
    target.bottomBar = null;
    target.bottom_bar_info_icon = null;
    target.editPrintSettings = null;

    // Removing the listener drops the listener's reference to the target.
    viewPositiveBtn.setOnClickListener(null);
    viewPositiveBtn = null;
  }
}
