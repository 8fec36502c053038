/*
 * Builder for list dialogs. It takes a title in three forms, the items, and an optional anchor
 * with a side. The click listener receives the dialog, an int id and the typed item. Setters
 * return the builder.
 */
package de.brilaro.android.core.ui.dialogs;

import android.view.View;

import de.brilaro.android.core.ui.TextRes;

import java.util.List;

/**
 * Builds a dialog that lists items and reports the one clicked.
 */
public interface DialogBuilderArray<Type> extends DialogBuilder<DialogBuilderArray, DialogArray> {
    DialogArray create();

    DialogBuilderArray setTitle(TextRes title);

    DialogBuilderArray setTitle(CharSequence title);

    DialogBuilderArray setTitle(int titleRes);

    DialogBuilderArray setContent(List<Type> content);

    DialogBuilderArray setAnchor(View anchor);

    DialogBuilderArray setAnchor(View anchor, LocToAnchor anchorLoc);

    DialogBuilderArray setListenerOnItemClicked(ListenerOnItemClicked<Type> listener);

    interface ListenerOnItemClicked<Type> {
        void onItemClicked(DialogArray dialog, int id, Type item);
    }
}
