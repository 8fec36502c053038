/*
 * Error footer for a failed card event load: a centred white message above a refresh icon, stacked
 * vertically. Tapping anywhere on the footer calls UtilSelectionState.switchToChoice with the same
 * state to switch to its choice again.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

public class ViewFooter_CardEventError extends LinearLayout
{
    public ViewFooter_CardEventError(final ViewContext v, final SelectionStateCards state)
    {
        super(v.getContext());
        final int padding = UIProperties.GetPadding();

        setOrientation(VERTICAL);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        // Replaces the uniform padding set just above, keeping the side padding but using 50 dp
        // above and below.
        setPadding(padding, UIProperties.dipToPix(50), padding, UIProperties.dipToPix(50));

        final TextView info = new TextView(getContext());
        info.setText(R.string.st_tile_design_internet_error);
        info.setTextColor(Color.WHITE);
        info.setGravity(Gravity.CENTER);
        // Leaves a 20 dp gap between the message and the icon.
        info.setPadding(0, 0, 0, UIProperties.dipToPix(20));
        addView(info, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        final ImageView icon = new ImageView(getContext());
        icon.setImageResource(R.drawable.ic_refresh_white_48dp);
        addView(icon);

        setOnClickListener(view -> UtilSelectionState.switchToChoice(v, state));
    }

}
