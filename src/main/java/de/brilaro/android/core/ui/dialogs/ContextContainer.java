/*
 * Lets a factory give a builder its context after construction and read it back later.
 */
package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

/**
 * A builder that receives its context from the {@link DialogBuilderFactory} right after instantiation.
 */
public interface ContextContainer {
    void onCreate(Context context);

    Context getContext();
}
