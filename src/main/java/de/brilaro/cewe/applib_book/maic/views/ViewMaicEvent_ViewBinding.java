/*
 * Assigns the four view fields of ViewMaicEvent by looking up their ids in a source view. The
 * target stays referenced until unbind, which clears the fields and the target. A second unbind
 * throws IllegalStateException.
 */
package de.brilaro.cewe.applib_book.maic.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.book.R;

public class ViewMaicEvent_ViewBinding implements Unbinder {
  private ViewMaicEvent target;

  @UiThread
  public ViewMaicEvent_ViewBinding(ViewMaicEvent target) {
    // Uses the target itself as the view whose children are searched.
    this(target, target);
  }

  @UiThread
  public ViewMaicEvent_ViewBinding(ViewMaicEvent target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is absent or the view has a different type; the
    // quoted field name is used in that failure.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mDate = Utils.findRequiredViewAsType(source, R.id.date_line, "field 'mDate'", TextView.class);
    target.mNumMedia = Utils.findRequiredViewAsType(source, R.id.num_media_line, "field 'mNumMedia'", TextView.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewMaicEvent target = this.target;
    // The target is set to null below, so this check makes a repeated call fail.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mDate = null;
    target.mNumMedia = null;
    target.mImage = null;
  }
}
