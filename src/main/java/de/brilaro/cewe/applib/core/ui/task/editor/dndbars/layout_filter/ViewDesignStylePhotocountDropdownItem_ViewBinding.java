/*
 * Butter Knife binding that looks up the photo count TextView in a source view and stores it in
 * the target's mText, then clears it on unbind. Calling unbind twice throws.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class ViewDesignStylePhotocountDropdownItem_ViewBinding implements Unbinder {

    private ViewDesignStylePhotocountDropdownItem target;

    @UiThread
    public ViewDesignStylePhotocountDropdownItem_ViewBinding(ViewDesignStylePhotocountDropdownItem target) {

        // With no separate source, the lookup searches the target view itself.
        this(target, target);
    }

    @UiThread
    public ViewDesignStylePhotocountDropdownItem_ViewBinding(ViewDesignStylePhotocountDropdownItem target, View source) {

        this.target = target;

        // Fails if the id is missing from the source or does not refer to a TextView.
        target.mText = Utils.findRequiredViewAsType(source, R.id.spinner_adapter_photocount_item_text, "field 'mText'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {

        ViewDesignStylePhotocountDropdownItem target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared first, so a repeated unbind finds null and throws.
        this.target = null;

        target.mText = null;
    }
}
