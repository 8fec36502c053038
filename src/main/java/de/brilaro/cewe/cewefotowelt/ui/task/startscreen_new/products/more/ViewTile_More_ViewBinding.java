/*
 * Wires a ViewTile_More to its layout. The constructor looks up the four required views by id,
 * casts them into the tile's fields, and gives the link a debouncing click listener that calls
 * switchToNextChoice. unbind reverses this by nulling the fields and removing the listener.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewResourceImage;

public class ViewTile_More_ViewBinding implements Unbinder {
  private ViewTile_More target;

  private View view2131362472;

  @UiThread
  public ViewTile_More_ViewBinding(ViewTile_More target) {
    // With a single argument, the tile itself is the root searched for the views.
    this(target, target);
  }

  @UiThread
  public ViewTile_More_ViewBinding(final ViewTile_More target, View source) {
    this.target = target;

    View view;
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.view_tile_more_title, "field 'mTitle'", TextView.class);
    target.mText = Utils.findRequiredViewAsType(source, R.id.view_tile_more_text, "field 'mText'", TextView.class);
    // The link view is looked up once and serves both the field and the click listener.
    view = Utils.findRequiredView(source, R.id.view_tile_more_link, "field 'mLink' and method 'switchToNextChoice'");
    target.mLink = Utils.castView(view, R.id.view_tile_more_link, "field 'mLink'", TextView.class);
    // Kept in view2131362472 so that unbind can later remove the listener it receives.
    view2131362472 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchToNextChoice();
      }
    });
    target.mImage = Utils.findRequiredViewAsType(source, R.id.view_tile_more_image, "field 'mImage'", ViewResourceImage.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewTile_More target = this.target;
    // unbind works only once: target is nulled, so a second call throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mText = null;
    target.mLink = null;
    target.mImage = null;

    // Clearing the listener stops later clicks from calling back into the tile after unbinding.
    view2131362472.setOnClickListener(null);
    view2131362472 = null;
  }
}
