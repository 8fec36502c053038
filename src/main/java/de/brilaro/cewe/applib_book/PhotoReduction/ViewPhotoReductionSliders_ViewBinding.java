/*
 * Resolves the page-count frame, price frame, labels and next button of a
 * ViewPhotoReductionSliders by id. It wires the two frames' clicks to onPageCountSelected and
 * onClickPrice, and unbind clears the fields and removes those two listeners.
 */
package de.brilaro.cewe.applib_book.PhotoReduction;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.book.R;

public class ViewPhotoReductionSliders_ViewBinding implements Unbinder {
  private ViewPhotoReductionSliders target;

  /**
   * The clickable views are kept so that unbind can detach their listeners after the target
   * reference is gone.
   */
  private View view2131427657;

  private View view2131427728;

  @UiThread
  public ViewPhotoReductionSliders_ViewBinding(ViewPhotoReductionSliders target) {
    this(target, target);
  }

  @UiThread
  public ViewPhotoReductionSliders_ViewBinding(final ViewPhotoReductionSliders target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.num_pages, "field 'mNumPagesFrame' and method 'onPageCountSelected'");
    target.mNumPagesFrame = view;
    view2131427657 = view;
    // ButterKnife's DebouncingOnClickListener filters rapid repeated clicks before calling the
    // target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPageCountSelected();
      }
    });
    view = Utils.findRequiredView(source, R.id.price, "field 'mPriceFrame' and method 'onClickPrice'");
    target.mPriceFrame = view;
    view2131427728 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is passed on because onClickPrice hands it to UtilPopup.
        target.onClickPrice(p0);
      }
    });
    target.mNumPages = Utils.findRequiredViewAsType(source, R.id.num_pages_text, "field 'mNumPages'", TextView.class);
    target.mButtonNext = Utils.findRequiredViewAsType(source, R.id.next_button, "field 'mButtonNext'", TextView.class);
    target.mPriceText = Utils.findRequiredViewAsType(source, R.id.price_text, "field 'mPriceText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewPhotoReductionSliders target = this.target;
    // Unbinding twice throws, because the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNumPagesFrame = null;
    target.mPriceFrame = null;
    target.mNumPages = null;
    target.mButtonNext = null;
    target.mPriceText = null;

    // Listeners are removed last, through the saved view fields, since the target's fields are
    // already null.
    view2131427657.setOnClickListener(null);
    view2131427657 = null;
    view2131427728.setOnClickListener(null);
    view2131427728 = null;
  }
}
