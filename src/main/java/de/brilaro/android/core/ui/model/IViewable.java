package de.brilaro.android.core.ui.model;

import android.content.Context;
import android.view.View;

/**
 * A list item that builds its own view.
 */
public interface IViewable<V extends View> {
    /**
     * @param cache a view to reuse, may be null
     */
    V getView(Context context, V cache);
}
