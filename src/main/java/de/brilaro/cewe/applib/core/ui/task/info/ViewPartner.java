/*
 * A vertical layout with the logo image on top. When showName is true, a text view below it holds
 * the app name taken from AppLibSpecificsFactory.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.R;

/**
 * The logo of the app's trading partner, optionally with the app name below it.
 */
public class ViewPartner extends LinearLayout {
    public ViewPartner(Context context, boolean showName) {
        super(context);
        setOrientation(VERTICAL);
        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.start_logo_corporate_topbar);
        // Lets the image view adjust its bounds to keep the drawable's aspect ratio within the
        // wrap-content size.
        logo.setAdjustViewBounds(true);
        addView(logo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // When showName is false the layout holds only the logo.
        if (showName) {
            TextView name = new TextView(context);
            name.setText(AppLibSpecificsFactory.getAppSpecifics().getAppName(context));
            addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
