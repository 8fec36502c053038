/*
 * Builds or recycles a list row that wraps a content view in a ViewWithSeparator. The wrapper is
 * reused from convertView when one is given, the content is created once through viewCreator, and
 * viewModel binds data into it on every call.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views;

import android.content.Context;
import android.view.View;

import java.util.concurrent.Callable;

import std.Procedure;

/**
 * A utility class for the choice screens to avoid some work.
 */
public class Common {

    public static <ViewClass extends View> View createListItemWithSeparator(Context ctx, View convertView,
                                                                            Callable<ViewClass> viewCreator,
                                                                            Procedure<ViewClass> viewModel) {

        // convertView must be null or a row that an earlier call to this method returned,
        // otherwise the cast fails.
        ViewWithSeparator v = (ViewWithSeparator) convertView;
        if (v == null) {
            v = new ViewWithSeparator(ctx);

        }

        View wrapped = v.getContent();
        if (wrapped == null) {
            try {
                wrapped = viewCreator.call();
                v.setContent(wrapped);
            } catch (Exception e) {
                // Any failure of the factory is rethrown unchecked, so adapter methods need not
                // declare it.
                throw new RuntimeException(e);
            }
        }


        viewModel.apply((ViewClass) wrapped);
        return v;
    }
}
