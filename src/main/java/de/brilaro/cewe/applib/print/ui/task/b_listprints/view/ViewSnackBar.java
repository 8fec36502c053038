/*
 * Black bar that shows one line of centred white text, full width and 48 dp high.
 */
package de.brilaro.cewe.applib.print.ui.task.b_listprints.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

public class ViewSnackBar extends LinearLayout {

    TextView mTvInformation;

    public ViewSnackBar(Context context) {
        super(context);

        setBackgroundColor(Color.BLACK);
        setGravity(Gravity.CENTER);

        mTvInformation = new TextView(context);
        mTvInformation.setText("31 Fotos, 31 Abzüge - 4,35 Euro");
        mTvInformation.setTextColor(Color.WHITE);

        // These RelativeLayout parameters only take effect when the bar's parent is a
        // RelativeLayout. ALIGN_PARENT_BOTTOM keeps the bar at the parent's bottom edge.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, UIProperties.dipToPix(48f)
        );
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        setLayoutParams(layoutParams);
        addView(mTvInformation);
    }
}
