/*
 * Butter Knife binding that looks up the title TextView in a source view and stores it in the
 * target's mTitle, and clears that field again on unbind. A second unbind throws.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class ViewDesignStyleDropdownItem_ViewBinding implements Unbinder {

    private ViewDesignStyleDropdownItem target;

    @UiThread
    public ViewDesignStyleDropdownItem_ViewBinding(ViewDesignStyleDropdownItem target) {

        // With no separate source, the target view itself is searched.
        this(target, target);
    }

    @UiThread
    public ViewDesignStyleDropdownItem_ViewBinding(ViewDesignStyleDropdownItem target, View source) {

        this.target = target;

        // A required lookup, so it fails if the id is missing or the view is not a TextView.
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.spinner_adapter_design_styles_item_title, "field 'mTitle'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {

        ViewDesignStyleDropdownItem target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The target is cleared before the field, so any later unbind hits the exception above.
        this.target = null;

        target.mTitle = null;
    }
}
