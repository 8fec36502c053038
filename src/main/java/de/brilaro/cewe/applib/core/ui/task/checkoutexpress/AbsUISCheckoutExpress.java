package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import android.app.ActionBar;
import android.view.View;

import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

/**
 * Represents a screen without own functionality; subclasses provide the content via setContentView.
 *
 * @param <UICtrl> represents UIController
 * @param <Act>    represents Activity
 */
public abstract class AbsUISCheckoutExpress<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends
        AbsApplicationCewe>>
        extends AbsUIS<UICtrl, Act> {

    /**
     * Holds whatever view setContentView was last given; it is the only direct child added by this
     * class.
     */
    private LayoutFrame mViewContent;
    protected CartOrderpartsCalculations mCalculatedCart;

    public AbsUISCheckoutExpress(UICtrl controller) throws SwitchingException {
        super(controller, "expressCheckout");

        // The background is set before any content exists, so content views draw on top of the
        // controller's default color.
        setBackgroundColor(controller.getDefaultColorBackground(), false);
        mViewContent = new LayoutFrame(mContext);
        addView(mViewContent);
    }

    public void setContentView(View view) {
        // Clearing first keeps exactly one content view in the frame, so repeated calls replace
        // rather than stack.
        mViewContent.removeAllViews();
        mViewContent.addView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Size comes from the controller rather than from left/right/bottom, so the content always
        // spans the controller's full width regardless of the bounds passed in.
        int width = this.mController.getWidth();
        int height = this.mController.getHeight();

        if (mViewContent != null) {
            mViewContent.layout(0, top, width, height);
        }

    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Measure specs are passed through unchanged, so the content is measured exactly as this
        // screen is.
        if (mViewContent != null) {
            mViewContent.measure(widthSpec, heightSpec);
        }
    }

    /**
     * Goes back to the prior UI state. Subclasses can override this to show warnings or infos before going back
     * and then call goBackToPriorUIState() to resume the UI state from the stack.
     */
    @Override
    public boolean dispatchBackButtonClick() {


        // Always consumes the back press; returning true stops any further back handling.
        goBackToPriorUIState();

        return true;
    }
}
