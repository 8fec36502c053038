/*
 * Base FrameLayout for start-screen views, holding the ViewContext it was built from. A
 * configuration change calls the abstract setup so subclasses rebuild their children, and post
 * hands each runnable to main.run.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.res.Configuration;
import android.widget.FrameLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

public abstract class AbsViewStart extends FrameLayout {
    private ViewContext mViewContext;

    public AbsViewStart(ViewContext viewContext) {
        super(viewContext.getContext());
        mViewContext = viewContext;
    }

    public ViewContext getViewContext() {
        return mViewContext;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setup();
    }

    @Override
    public boolean post(Runnable action) {
        main.run(action);

        // Reports true for every runnable, whatever main.run does with it.
        return true;
    }

    public boolean onClickBackButton() {
        // By default the back click is left for other handlers.
        return false;
    }

    public abstract void setup();
}
