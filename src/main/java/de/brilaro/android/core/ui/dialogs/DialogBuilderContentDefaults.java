/*
 * Static helper that returns the given content builder's create() result as a plain Dialog.
 */
package de.brilaro.android.core.ui.dialogs;

public final class DialogBuilderContentDefaults {

    public static Dialog create(DialogBuilderContent extendedDialogBuilder) {
        return extendedDialogBuilder.create();

    }
}
