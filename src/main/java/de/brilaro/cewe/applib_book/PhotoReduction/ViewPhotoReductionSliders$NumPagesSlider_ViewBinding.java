/*
 * Looks up the four widgets of a NumPagesSlider bubble by id in a source view and stores them in
 * its fields, and unbind clears them again. Each lookup is required, so a missing id or a wrong
 * widget type fails while the binding is being built.
 */
package de.brilaro.cewe.applib_book.PhotoReduction;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.book.R;

public class ViewPhotoReductionSliders$NumPagesSlider_ViewBinding implements Unbinder {
  private ViewPhotoReductionSliders.NumPagesSlider target;

  @UiThread
  public ViewPhotoReductionSliders$NumPagesSlider_ViewBinding(
      ViewPhotoReductionSliders.NumPagesSlider target) {
    // Uses the target itself as the view root in which the ids are searched.
    this(target, target);
  }

  @UiThread
  public ViewPhotoReductionSliders$NumPagesSlider_ViewBinding(
      ViewPhotoReductionSliders.NumPagesSlider target, View source) {
    this.target = target;

    // The description string only names the field in the error raised when the id cannot be found.
    target.mNumPagesSlider = Utils.findRequiredViewAsType(source, R.id.num_pages_slider, "field 'mNumPagesSlider'", SeekBar.class);
    target.mNumPagesView = Utils.findRequiredViewAsType(source, R.id.num_pages, "field 'mNumPagesView'", TextView.class);
    target.mMinPagesView = Utils.findRequiredViewAsType(source, R.id.min_pages, "field 'mMinPagesView'", TextView.class);
    target.mMaxPagesView = Utils.findRequiredViewAsType(source, R.id.max_pages, "field 'mMaxPagesView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewPhotoReductionSliders.NumPagesSlider target = this.target;
    // A second unbind call throws, because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNumPagesSlider = null;
    target.mNumPagesView = null;
    target.mMinPagesView = null;
    target.mMaxPagesView = null;
  }
}
