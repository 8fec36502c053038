package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.IAppLibSpecifics;
import de.brilaro.cewe.applib.core.R;

/**
 * About the software: app name and version.
 */
public class ViewAbout extends AbsInfoView {
    public ViewAbout(final Context context) {
        super(context);
    }

    @Override
    protected View getUI() {
        IAppLibSpecifics app = AppLibSpecificsFactory.getAppSpecifics();
        TextView view = new TextView(getContext());
        int pad = UIProperties.GetPadding();
        view.setPadding(pad, pad, pad, pad);
        view.setText(app.getAppName(getContext()) + "\n"
                + getContext().getString(R.string.view_about_version, app.getCEWEVersionName()));
        return view;
    }
}
