/*
 * Ties a view's enabled state to a future through CustomActionFutureManager's begin and end hooks.
 * The view is disabled when the future is attached and enabled again when it ends; without a view,
 * no action is added.
 */
package de.brilaro.cewe.applib.core.ui.views.future;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.UIController;

public class ComponentFutureManager extends CustomActionFutureManager {
    public ComponentFutureManager(UIController controller,View component) {
        super(controller, new ViewEnableDisableAction(component));
    }

    public ComponentFutureManager(UIController controller) {
        super(controller);
    }

    public static class ViewEnableDisableAction implements CustomAction {
        private final View mView;

        public ViewEnableDisableAction( View view) {
            mView = view;
        }

        @Override
        public void onBegin() {
            // A null view is allowed and makes both hooks do nothing.
            if (mView != null) {
                mView.setEnabled(false);
            }
        }

        @Override
        public void onEnd() {
            if (mView != null) {
                mView.setEnabled(true);
            }
        }
    }
}
