/*
 * Extends the touch engine so that, in the custom-view tool mode, touches can hit extra overlay
 * buttons supplied through ExtraButtons. containsToolViewCustom records which button lies under
 * the touch, and a move keeps the hit only while the pointer stays on that same button. Touch-up
 * resets every button to enabled and then either fires the selected button's click or defers to
 * the base handler. mSelectedExtraButton carries state between these calls, and onToolModeChanged
 * shows it as pressed while custom mode is active and clears it when another mode is entered.
 */
package de.brilaro.cewe.applib.card.ui.task.editor.engines;

import android.content.Context;
import android.graphics.Canvas;

import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;

import javax.annotation.Nullable;

/**
 * PTE_CeweCard
 * - Umleitung der Duplex-Buttons auf Custom_View
 *
 */
public class PTE_CeweCard extends PTE_Cewe
{
    /**
     * Callback set for the overlay buttons. getButtonAt returns null where no button lies, and
     * setButtonState takes Android drawable state arrays such as enabled or pressed.
     */
    public interface ExtraButtons
    {
        enum Button
        {MAKE_DUPLEX}

        void setButtonState(Button button, int[] drawableState);

        @Nullable
        Button getButtonAt(float x, float y);

        boolean drawButtons(Canvas canvas);

        void onClickButton(Button button);

    }

    private ExtraButtons        mExtraButtons;
    private ExtraButtons.Button mSelectedExtraButton;

    public PTE_CeweCard(Context ctx, IGraphics graphics, int drawConstraintColor, float constraintWidthSqrePx, AreaHelper areaHelper, SnapController snapCtrl,
                        ImagePreviewsCallbacks imagePreviewsCallbacks, ExtraButtons extraButtons)
    {
        super(ctx, graphics, drawConstraintColor, constraintWidthSqrePx, areaHelper, snapCtrl, imagePreviewsCallbacks);
        mExtraButtons = extraButtons;
    }

    @Override
    protected void onToolModeChanged(ToolMode toolMode)
    {
        // Every button is reset to enabled first, so at most the selected button ends up shown as
        // pressed.
        for (ExtraButtons.Button button : ExtraButtons.Button.values())
        {
            mExtraButtons.setButtonState(button, new int[]{android.R.attr.state_enabled});
        }

        if (toolMode == ToolMode.VIEW_CUSTOM)
        {
            // With no extra button selected, custom mode is handled entirely by the base class.
            if (mSelectedExtraButton == null)
                super.onToolModeChanged(toolMode);
            else
                mExtraButtons.setButtonState(mSelectedExtraButton, new int[]{android.R.attr.state_pressed});
        }
        else
        {
            super.onToolModeChanged(toolMode);
            // Leaving custom mode drops the selection, so a stale button cannot be clicked later.
            mSelectedExtraButton = null;

        }
    }


    @Override
    protected boolean containsToolViewCustom(float x, float y)
    {
        // The coordinates are multiplied by mViewMatrixS before lookup, so buttons are hit-tested
        // in that scaled space. A hit here claims the touch before the base class is asked.
        mSelectedExtraButton = mExtraButtons.getButtonAt(x * mViewMatrixS, y * mViewMatrixS);

        if (mSelectedExtraButton != null)
            return true;

        return super.containsToolViewCustom(x, y);
    }

    @Override
    protected void onTouchUpViewToolCustom(float x, float y)
    {
        for (ExtraButtons.Button button : ExtraButtons.Button.values())
        {
            mExtraButtons.setButtonState(button, new int[]{android.R.attr.state_enabled});
        }

        // The selection is not cleared here; it stays set until containsToolViewCustom runs again
        // or the mode changes.
        if (mSelectedExtraButton == null)
            super.onTouchUpViewToolCustom(x, y);
        else
            mExtraButtons.onClickButton(mSelectedExtraButton);
    }

    @Override
    protected boolean onTouchMoveViewToolCustom(float x, float y)
    {
        final ExtraButtons.Button nextBtn = mExtraButtons.getButtonAt(x * mViewMatrixS, y * mViewMatrixS);
        // Returns false once the pointer leaves the button or crosses onto a different one, and
        // also when no button was selected.
        return nextBtn != null  &&  nextBtn == mSelectedExtraButton;
    }



}
