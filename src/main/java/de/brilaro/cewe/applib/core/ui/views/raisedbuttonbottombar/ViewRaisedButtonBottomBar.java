/*
 * Raised button bar that uses the bottom bar layout and adds nothing else to the base bar.
 */
package de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;

public class ViewRaisedButtonBottomBar extends AbsViewRaisedButtonBar {
    public ViewRaisedButtonBottomBar(@NonNull Context context) {
        super(context);
    }

    public ViewRaisedButtonBottomBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewRaisedButtonBottomBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutRes() {
        // Read by the base constructor while inflating, before this class's constructor body runs.
        return R.layout.raised_button_bottom_bar;
    }
}
