/*
 * Binds the two radio buttons of the filter dialog's content view to its fields by resource id,
 * and sends each button's clicks to the matching handler through a debouncing listener. The
 * constructor needs the layout holding both ids to be inflated into the source view already.
 * unbind clears the fields and listeners and works once only.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class BackgroundBarFilterDialog$ContentView_ViewBinding implements Unbinder {
  private BackgroundBarFilterDialog.ContentView target;

  private View mShowSomeView;

  private View mShowAllView;

  @UiThread
  public BackgroundBarFilterDialog$ContentView_ViewBinding(BackgroundBarFilterDialog.ContentView target) {
    // The target also serves as the view searched for ids, because the content view inflates its
    // layout into itself.
    this(target, target);
  }

  @UiThread
  public BackgroundBarFilterDialog$ContentView_ViewBinding(final BackgroundBarFilterDialog.ContentView target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent, and the description string names the field
    // and method in that error.
    view = Utils.findRequiredView(source, R.id.background_filter_show_style_backgrounds, "field 'mShowSome' and method 'onClickShowSome'");
    target.mShowSome = Utils.castView(view, R.id.background_filter_show_style_backgrounds, "field 'mShowSome'", RadioButton.class);
    // Kept so unbind can detach this click listener later.
    mShowSomeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickShowSome();
      }
    });
    view = Utils.findRequiredView(source, R.id.background_filter_show_all_backgrounds, "field 'mShowAll' and method 'onClickShowAll'");
    target.mShowAll = Utils.castView(view, R.id.background_filter_show_all_backgrounds, "field 'mShowAll'", RadioButton.class);
    mShowAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickShowAll();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BackgroundBarFilterDialog.ContentView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes any second unbind call fail at the check above.
    this.target = null;

    target.mShowSome = null;
    target.mShowAll = null;

    mShowSomeView.setOnClickListener(null);
    mShowSomeView = null;
    mShowAllView.setOnClickListener(null);
    mShowAllView = null;
  }
}
