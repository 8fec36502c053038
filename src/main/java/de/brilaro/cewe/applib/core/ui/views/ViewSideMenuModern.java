/*
 * Builds a white vertical side menu: a header box as tall as the toolbar that holds the optional
 * top view, a scrolling list of menu items filling the remaining height, and an optional logo at
 * the bottom controlled by a boolean resource. A tap on a list entry runs that item only when it
 * implements IOnClickRunnable; other items ignore the tap.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.AdapterArray;
import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.ViewPartner;

import java.util.List;

/**
 * Side menu with a header, a list of menu items and an optional logo.
 */
public class ViewSideMenuModern extends LinearLayout {


    public ViewSideMenuModern(Context context, View menuTop, List menuItems) {
        super(context);
        // Construction switches the shared UIController's action bar configurator to a full-height
        // side menu.
        UIController.getInstance(context).getActionbarConfigurator().setSideMenuToFullHeight(true);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);


        // add top view
        FrameLayout menuHeader = new FrameLayout(getContext());
        // A null top view leaves an empty header that still reserves the toolbar height.
        if (menuTop != null) {
            menuHeader.addView(menuTop);
        }
        addView(menuHeader,
                new LayoutParams(LayoutParams.MATCH_PARENT, UIController.getInstance(context).getActionbarConfigurator().getToolbarHeight()));

        // add menu items
        final AdapterArray adapterArray = new AdapterArray(getContext());
        adapterArray.setEnabledSeparator(true);
        adapterArray.setIconColorRes(R.color.sidemenu_icon_color);
        adapterArray.setTextColor(Color.DKGRAY);
        adapterArray.setSeparatorColor(Color.WHITE);
        // Items come in as a raw List and go to the adapter unchanged.
        adapterArray.setArray(menuItems);

        final MVW_ScrollListVert itemsView = new MVW_ScrollListVert(getContext());
        itemsView.setPaddingLayout(0, 0, 0, UIProperties.GetMargin());
        itemsView.setGravity(Gravity.FILL);


        // On item presses -> run method
        itemsView.setChildrenClickable(true);
        itemsView.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener() {
            @Override
            public void onClicked(View v, int index) {

                // The item is looked up from the list's adapter by index at click time.
                if (itemsView.getAdapter().getItem(index) instanceof IOnClickRunnable) {
                    ((IOnClickRunnable) itemsView.getAdapter().getItem(index)).runOnClick();
                }
            }
        });

        // The adapter is attached through main.run, after the click listener is registered; the
        // list view itself is added to the layout right away.
        main.run(() -> {
            itemsView.setAdapter(adapterArray);
        });
        // Height 0 with weight 1 gives the list all the vertical space left after the header and
        // the logo.
        addView(itemsView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        if (getResources().getBoolean(R.bool.sidemenu_show_logo)) {
            int padding = UIProperties.GetPadding();
            ViewPartner logo = new ViewPartner(context, false);
            // Bottom padding is a fixed 10 dip instead of the standard padding.
            logo.setPadding(padding, padding, padding, UIProperties.dipToPix(10));
            logo.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(logo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
