/*
 * An info page whose whole content is a LicensesMenu.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.view.View;

import de.brilaro.cewe.applib.core.ui.task.info.licenses.LicensesMenu;

/**
 * About the software: app name and version, then the libraries the app uses with their licences
 * (a list that scrolls itself, so it is not put into the scroll view of the other pages).
 */
public class ViewAbout extends AbsInfoView {
    public ViewAbout(final Context context) {
        super(context);
    }

    /**
     * Returns getUI as it is, so the menu is the page's view. Each call builds a fresh
     * LicensesMenu, because getUI creates a new one every time.
     */
    @Override
    public View createView() {
        return getUI();
    }

    @Override
    protected View getUI() {
        return new LicensesMenu(getContext());
    }
}
