/*
 * A ViewDfmCode that inflates the dfm_code_internet layout; fromOrder uses it for orders
 * transferred online.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.print.R;

public class ViewDfmCodeInternet extends ViewDfmCode {

    /**
     * Both shorter constructors chain down to the three-argument one, which passes the layout to
     * the superclass.
     */
    public ViewDfmCodeInternet(@NonNull Context context) {
        this(context, null);
    }

    public ViewDfmCodeInternet(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewDfmCodeInternet(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, R.layout.dfm_code_internet);
    }
}
