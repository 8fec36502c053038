package de.brilaro.cewe.applib.core.ui.task.info.licenses;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ExpandableListView;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;

/**
 * About Menu with a list that can be expanded in order to show licenses.
 */
public class LicensesMenu extends ExpandableListView {

    /**
     * Creates an Expandable list of project and API's licenses used in the app
     */
    public LicensesMenu(Context context) {
        super(context);

        AdapterLicenses adapterServers = new AdapterLicenses(getContext());

        adapterServers.setListener(message -> {
            // Blank or null license texts open no dialog. The same text is passed as both the
            // title and the message.
            if (message != null && message.trim().length() > 0) {
                DialogBuilderFactory.showMessageDialog(context, TextRes.from(message), TextRes.from(message));
            }
        });
        setAdapter(adapterServers);
        setDivider(new ColorDrawable(Color.TRANSPARENT));
        setDividerHeight(UIProperties.GetMargin());
        // No group indicator is shown, because library rows draw their own arrow icon.
        setGroupIndicator(null);
    }
}
