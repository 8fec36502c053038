/*
 * Binding in ButterKnife's generated form for the photobook tile. The constructors look up six
 * views by id in the source view and assign them, typed, to the tile's fields. unbind sets those
 * fields back to null. unbind works only once: target is cleared first, so a second call throws
 * IllegalStateException.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewResourceImage;

public class ViewTile_ProductPhotobook_ViewBinding implements Unbinder {
	private ViewTile_ProductPhotobook target;

	@UiThread
	public ViewTile_ProductPhotobook_ViewBinding(ViewTile_ProductPhotobook target) {
		// The single-argument form uses the tile itself as the view to search.
		this(target, target);
	}

	@UiThread
	public ViewTile_ProductPhotobook_ViewBinding(ViewTile_ProductPhotobook target, View source) {
		this.target = target;

		// findRequiredViewAsType throws when the id is absent or has another type; the quoted
		// field name goes into its message.
		target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", ViewResourceImage.class);
		target.mKeyVisual = Utils.findRequiredViewAsType(source, R.id.key_visual, "field 'mKeyVisual'", ImageView.class);
		target.mKeyVisualFrame = Utils.findRequiredViewAsType(source, R.id.key_visual_frame, "field 'mKeyVisualFrame'", ViewGroup.class);
		target.mTitleFrame = Utils.findRequiredViewAsType(source, R.id.product_tile_brand_text, "field 'mTitleFrame'", ViewGroup.class);
		target.mTitle = Utils.findRequiredViewAsType(source, R.id.product_title, "field 'mTitle'", TextView.class);
		target.mBrandFlag = Utils.findRequiredViewAsType(source, R.id.product_tile_brand_flag, "field 'mBrandFlag'", ViewResourceImage.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		ViewTile_ProductPhotobook target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		// Cleared before the fields, so a repeated call hits the check above.
		this.target = null;

		target.mImage = null;
		target.mKeyVisual = null;
		target.mKeyVisualFrame = null;
		target.mTitleFrame = null;
		target.mTitle = null;
		target.mBrandFlag = null;
	}
}
