/*
 * Wraps one content view made by the subclass; a click on it first notifies the optional listener
 * and then requests the switch to the next choice of the selection state. The content is built
 * during construction and rebuilt by setup, and isLoaded waits on the content only when it
 * implements IAsyncLoader.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.view.View;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

/**
 * AbsViewSelStateTile defines a selection state view with a single content view, which switches
 * to the next choice when clicked.
 */
public abstract class AbsViewSelStateTile<SelectionStateType extends ISelectionState> extends AbsViewSelState<SelectionStateType> implements IAsyncLoader {

    private View mContent;
    private final ViewSelStateChoicePage.ListenerSwitchToNextState mListenerSwitchToNextState;

    public AbsViewSelStateTile(ViewContext context, SelectionStateType state, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState) {
        super(context, state);

        mListenerSwitchToNextState = listenerSwitchToNextState;

        init();
    }

    private void init() {
        // initContent is called from the constructor chain, so it runs before the subclass's own
        // field initializers.
        mContent = initContent();
        mContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is notified before switchToNextChoice is requested.
                handleOnSwitchToNextState();

                switchToNextChoice();
            }
        });

        // The content spans the full width and takes the height it needs; the addView call is
        // handed to main.run.
        main.run(() -> addView(mContent, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void isLoaded() throws InterruptedException {
        // Content that is not an IAsyncLoader makes this return at once.
        if (mContent instanceof IAsyncLoader) {
            ((IAsyncLoader) mContent).isLoaded();
        }
    }

    public final View getContent() {
        return mContent;
    }

    protected void handleOnSwitchToNextState() {

        // A null listener is allowed; the click then only switches the choice.
        if (null != mListenerSwitchToNextState) {
            mListenerSwitchToNextState.onSwitchToNextState();
        }
    }

    @Deprecated
    protected abstract View initContent();

    @Override
    public void setup() {
        // Without this, each setup would add another content view beside the old ones.
        removeAllViews();

        init();
    }
}
