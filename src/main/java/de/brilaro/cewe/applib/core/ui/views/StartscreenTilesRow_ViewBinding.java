/*
 * Binds the four views of StartscreenTilesRow to their layout ids and releases them again. The
 * constructor looks up each id in the source view and stores it in the target's fields. unbind
 * nulls them all and may run only once per binding.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class StartscreenTilesRow_ViewBinding implements Unbinder {
    private StartscreenTilesRow target;

    @UiThread
    public StartscreenTilesRow_ViewBinding(StartscreenTilesRow target) {
        // The row itself serves as the view tree that is searched for the ids.
        this(target, target);
    }

    @UiThread
    public StartscreenTilesRow_ViewBinding(StartscreenTilesRow target, View source) {
        this.target = target;

        // The required lookups fail on a missing id, and the typed lookups also fail on a view
        // that is not a FrameLayout.
        target.mLeftSide = Utils.findRequiredViewAsType(source, R.id.startscreen_row_left_tile, "field 'mLeftSide'", FrameLayout.class);
        target.mRightSide = Utils.findRequiredViewAsType(source, R.id.startscreen_row_right_tile, "field 'mRightSide'", FrameLayout.class);
        target.mLeftPadding = Utils.findRequiredView(source, R.id.startscreen_row_left_padding, "field 'mLeftPadding'");
        target.mRightPadding = Utils.findRequiredView(source, R.id.startscreen_row_right_padding, "field 'mRightPadding'");
    }

    @Override
    @CallSuper
    public void unbind() {
        StartscreenTilesRow target = this.target;
        // A second unbind throws, because the first one clears the stored target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLeftSide = null;
        target.mRightSide = null;
        target.mLeftPadding = null;
        target.mRightPadding = null;
    }
}
