/*
 * Fills the six annotated view fields of ViewProjectCheck from views found by id in a source view,
 * and nulls them again on unbind. Each lookup uses a findRequired call that throws if the id is
 * missing or the view has another type. For ViewProjectCheck the source is the inflated root,
 * because its views live in a layout that is not attached yet when binding happens.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class ViewProjectCheck_ViewBinding implements Unbinder {
  private ViewProjectCheck target;

  @UiThread
  public ViewProjectCheck_ViewBinding(ViewProjectCheck target) {
    // The one-argument form searches the target's own hierarchy.
    this(target, target);
  }

  @UiThread
  public ViewProjectCheck_ViewBinding(ViewProjectCheck target, View source) {
    this.target = target;

    // Typed lookups cast the found view to the declared class. For example, preview_image must be
    // an AppCompatImageView or binding fails.
    target.mPagesView = Utils.findRequiredViewAsType(source, R.id.pages_list, "field 'mPagesView'", ListView.class);
    target.mPreviewView = Utils.findRequiredViewAsType(source, R.id.preview_frame, "field 'mPreviewView'", ViewGroup.class);
    target.mButtonEditPage = Utils.findRequiredViewAsType(source, R.id.preview_edit_text, "field 'mButtonEditPage'", TextView.class);
    target.mImagePreview = Utils.findRequiredViewAsType(source, R.id.preview_image, "field 'mImagePreview'", AppCompatImageView.class);
    target.mButtonNext = Utils.findRequiredViewAsType(source, R.id.next_button, "field 'mButtonNext'", Button.class);
    // mFooterDescription is bound last, but every lookup must succeed before the constructor
    // returns.
    target.mFooterDescription = Utils.findRequiredViewAsType(source, R.id.footer_description, "field 'mFooterDescription'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewProjectCheck target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the views be released. onLayout in ViewProjectCheck already returns
    // early when its fields are null.
    target.mPagesView = null;
    target.mPreviewView = null;
    target.mButtonEditPage = null;
    target.mImagePreview = null;
    target.mButtonNext = null;
    target.mFooterDescription = null;
  }
}
