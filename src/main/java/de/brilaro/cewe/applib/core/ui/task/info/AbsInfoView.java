/*
 * Base for scrollable information pages: the constructor wraps the subclass's getUI() view in a
 * padded ScrollView and adds it, filling the page, on a white background. Subclasses supply
 * content through getUI and may hold a service module that onDestroy detaches from its container.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.ViewActionbarCustomSC;

import std.services.ServiceContainer;

/**
 * General View for Help, Contact, Imprint, AGB, HowTo, Privacy Policy etc.
 */
public abstract class AbsInfoView extends LinearLayout {
    Handler mMainHandler;
    protected ServiceContainer.DeclaredModule mModule;
    private boolean mNoPadding;

    public AbsInfoView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        // getUI is reached from this constructor, so it runs before any subclass field
        // initializers or constructor body.
        addView(createView(), new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected void setNoPadding() {
        this.mNoPadding = true;
    }

    public void setCustomActionBarView(UIController.CWActionbarConfigurator b) {
        b.setCustomView(ViewActionbarCustomSC.createWithoutLogos(UIController.getInstance(getContext())));
    }

    protected View createCustomActionBarView(View v) {
        RelativeLayout mCustomActionBar = new RelativeLayout(v.getContext());

        RelativeLayout.LayoutParams lpV = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lpV.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpV.setMargins(0, 0, UIProperties.GetPadding(), UIProperties.GetPadding());
        lpV.setMargins(1, -1, 0, 0);
        mCustomActionBar.addView(v, lpV);
        return mCustomActionBar;
    }

    protected abstract View getUI();

    public View createView() {
        ScrollView content = new ScrollView(getContext());
        content.addView(getUI(), new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        int padding = UIProperties.GetPadding();
        // The padding is chosen from mNoPadding as it stands when createView runs; with it set,
        // only the bottom padding remains.
        if (mNoPadding) {
            content.setPadding(0, 0, 0, padding);
        } else {
            content.setPadding(padding, padding, padding, padding);
        }
        // Together with the outside-inset scroll bars, this lets content scroll into the padding
        // area instead of being clipped at its edge.
        content.setClipToPadding(false);
        content.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        return content;
    }

    public void onDestroy() {
        // The null check and the reset make repeated calls harmless.
        if (mModule != null) {
            mModule.getContainer()
                    .remove(mModule);
            mModule = null;
        }
    }


    @Override
    public boolean post(Runnable action) {
        // Posting through a lazily created main-looper Handler runs the action on the main thread
        // whether or not the view is attached to a window.
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        return mMainHandler.post(action);
    }

}
