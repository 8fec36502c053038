/*
 * Binds the child views of a ViewLayoutFilter layout into the target's fields and routes their
 * user events to the target's handlers. Both radio buttons and their two labels send clicks to
 * onCountEnableClicked, and each of the two spinners sends its selected position to
 * onStyleSelected or onPhotoCountSelected. The six views that carry listeners are also kept here,
 * so unbind can detach them and null every bound field. Construction must happen on the UI thread,
 * and unbind may run only once.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatSpinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class ViewLayoutFilter_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null value is how unbind detects that the
   * bindings were already released.
   */
  private ViewLayoutFilter target;

  /**
   * This and the five fields below hold the views that got a listener, and they exist only so
   * unbind can remove those listeners.
   */
  private View useMatchingCountSwitchView;

  private View useMatchingCountSwitchLabelView;

  private View useCountSpinnerSwitchView;

  private View useCountSpinnerSwitchLabelView;

  private View styleSpinnerView;

  private View photoCountSpinnerView;

  @UiThread
  public ViewLayoutFilter_ViewBinding(ViewLayoutFilter target) {
    // The target itself is used as the root in which every id is looked up, so the layout must
    // already be inflated into it.
    this(target, target);
  }

  @UiThread
  public ViewLayoutFilter_ViewBinding(final ViewLayoutFilter target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is absent from the source or the view has another
    // type; the quoted field name only feeds that error message.
    target.mInfoText = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_info_text, "field 'mInfoText'", TextView.class);
    target.mImageCountEnableGroup = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_image_count_enable_group, "field 'mImageCountEnableGroup'", ViewGroup.class);
    View view;
    // The radio button and its label share one handler that gets the clicked view, so
    // onCountEnableClicked must tell the four callers apart by that argument.
    view = Utils.findRequiredView(source, R.id.view_layout_filter_use_matching_count, "field 'mUseMatchingCountSwitch' and method 'onCountEnableClicked'");
    target.mUseMatchingCountSwitch = Utils.castView(view, R.id.view_layout_filter_use_matching_count, "field 'mUseMatchingCountSwitch'", RadioButton.class);
    useMatchingCountSwitchView = view;
    // ButterKnife's debouncing listener drops a click that follows another too quickly, so a
    // double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCountEnableClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_layout_filter_use_matching_count_label, "field 'mUseMatchingCountSwitchLabel' and method 'onCountEnableClicked'");
    // The label is stored as a plain View with no cast, so any view type works at this id.
    target.mUseMatchingCountSwitchLabel = view;
    useMatchingCountSwitchLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCountEnableClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_layout_filter_use_count_spinner, "field 'mUseCountSpinnerSwitch' and method 'onCountEnableClicked'");
    target.mUseCountSpinnerSwitch = Utils.castView(view, R.id.view_layout_filter_use_count_spinner, "field 'mUseCountSpinnerSwitch'", RadioButton.class);
    useCountSpinnerSwitchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCountEnableClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_layout_filter_use_count_spinner_label, "field 'mUseCountSpinnerSwitchLabel' and method 'onCountEnableClicked'");
    target.mUseCountSpinnerSwitchLabel = view;
    useCountSpinnerSwitchLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCountEnableClicked(p0);
      }
    });
    target.mStyleFrame = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_style_frame, "field 'mStyleFrame'", ViewGroup.class);
    target.mStyleContent = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_style_content, "field 'mStyleContent'", ViewGroup.class);
    target.mStyleProgress = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_style_progress, "field 'mStyleProgress'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.view_layout_filter_style, "field 'mStyleSpinner' and method 'onStyleSelected'");
    target.mStyleSpinner = Utils.castView(view, R.id.view_layout_filter_style, "field 'mStyleSpinner'", AppCompatSpinner.class);
    styleSpinnerView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onStyleSelected(p2);
      }

      // An empty selection is ignored, so the target keeps its last style.
      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
    target.mPhotoCountFrame = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_photocount_frame, "field 'mPhotoCountFrame'", ViewGroup.class);
    target.mPhotoCountContent = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_photocount_content, "field 'mPhotoCountContent'", ViewGroup.class);
    target.mPhotoCountProgress = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_photocount_progress, "field 'mPhotoCountProgress'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.view_layout_filter_photocount, "field 'mPhotoCountSpinner' and method 'onPhotoCountSelected'");
    target.mPhotoCountSpinner = Utils.castView(view, R.id.view_layout_filter_photocount, "field 'mPhotoCountSpinner'", AppCompatSpinner.class);
    photoCountSpinnerView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onPhotoCountSelected(p2);
      }

      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewLayoutFilter target = this.target;
    // A second unbind fails here instead of calling methods on the already-nulled view references
    // below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields so that a repeated call is detected even if a later
    // step throws.
    this.target = null;

    target.mInfoText = null;
    target.mImageCountEnableGroup = null;
    target.mUseMatchingCountSwitch = null;
    target.mUseMatchingCountSwitchLabel = null;
    target.mUseCountSpinnerSwitch = null;
    target.mUseCountSpinnerSwitchLabel = null;
    target.mStyleFrame = null;
    target.mStyleContent = null;
    target.mStyleProgress = null;
    target.mStyleSpinner = null;
    target.mPhotoCountFrame = null;
    target.mPhotoCountContent = null;
    target.mPhotoCountProgress = null;
    target.mPhotoCountSpinner = null;

    // The anonymous listeners capture the target, so removing them stops the views from keeping
    // the target reachable after unbind.
    useMatchingCountSwitchView.setOnClickListener(null);
    useMatchingCountSwitchView = null;
    useMatchingCountSwitchLabelView.setOnClickListener(null);
    useMatchingCountSwitchLabelView = null;
    useCountSpinnerSwitchView.setOnClickListener(null);
    useCountSpinnerSwitchView = null;
    useCountSpinnerSwitchLabelView.setOnClickListener(null);
    useCountSpinnerSwitchLabelView = null;
    ((AdapterView<?>) styleSpinnerView).setOnItemSelectedListener(null);
    styleSpinnerView = null;
    ((AdapterView<?>) photoCountSpinnerView).setOnItemSelectedListener(null);
    photoCountSpinnerView = null;
  }
}
