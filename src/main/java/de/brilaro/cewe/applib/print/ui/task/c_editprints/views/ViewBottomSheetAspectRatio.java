/*
 * Presents a bottom sheet with two aspect ratio buttons, classic and original, and keeps exactly
 * one of them selected together with a matching description text. Each button is tagged with its
 * PrintAspectRatio so selection from code can find it. A user tap stores the ratio, updates the
 * selection and the text, then notifies the registered listener. Selecting from code takes the
 * same steps but does not call the listener.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.prints.model.PrintAspectRatio;

/**
 * Bottom sheet for selecting a aspect ration.
 */
public class ViewBottomSheetAspectRatio extends ViewBottomSheet {
    /**
     * Last ratio chosen by a tap or by selectAspectRatio.
     */
    private PrintAspectRatio mSelectedAspectRatio;
    private OnAspectRatioSelected mOnAspectRatioSelected;

    /**
     * deselectAllButtons walks only the direct children of this layout, so buttons must sit
     * directly inside it for deselection to reach them.
     */
    private ViewGroup mButtonLayout;
    private TextView mDescriptionText;

    public ViewBottomSheetAspectRatio(@NonNull Context context) {
        super(context);

        init();
    }

    public ViewBottomSheetAspectRatio(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ViewBottomSheetAspectRatio(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        // Inflated without attaching so the root gets layout params from this FrameLayout, then
        // added once at the end of init.
        View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_aspect_ratio, this, false);
        mButtonLayout = sheetView.findViewById(R.id.button_layout);
        View originalButton = sheetView.findViewById(R.id.button_original);
        View classicButton = sheetView.findViewById(R.id.button_classic);
        mDescriptionText = sheetView.findViewById(R.id.ratio_description_text);
        // toggleBottomSheet collapses an expanded sheet and expands it from any other state.
        sheetView.findViewById(R.id.button_close).setOnClickListener(v -> toggleBottomSheet());

        setupButton(classicButton, PrintAspectRatio.CLASSIC);
        setupButton(originalButton, PrintAspectRatio.ORIGINAL);

        addView(sheetView);
    }

    private void setupButton(View button, PrintAspectRatio product) {
        // The tag is the enum value itself, which selectAspectRatio matches with findViewWithTag.
        button.setTag(product);
        button.setOnClickListener(v -> {
            mSelectedAspectRatio = product;
            // Every other child is cleared before this one is selected, which leaves exactly one
            // button selected.
            deselectAllButtons(mButtonLayout, button);

            button.setSelected(true);

            switchDescriptionText(product);

            if (mOnAspectRatioSelected != null) {
                mOnAspectRatioSelected.onAspectRatioSelected(mSelectedAspectRatio);
            }
        });
    }

    private void switchDescriptionText(PrintAspectRatio aspectRatio) {
        // Values other than CLASSIC and ORIGINAL leave the text as it was.
        switch (aspectRatio) {
            case CLASSIC:
                mDescriptionText.setText(R.string.uis_editprint_aspect_ratio_classic_info_text);
                break;
            case ORIGINAL:
                mDescriptionText.setText(R.string.uis_editprint_aspect_ratio_original_info_text);
                break;
        }
    }

    /** Register a callback to be invoked when a new aspect ratio item is selected
     *
     * @param onAspectRatioSelected The callback that will run
     */
    public void setOnAspectRatioSelectedListener(OnAspectRatioSelected onAspectRatioSelected) {
        mOnAspectRatioSelected = onAspectRatioSelected;
    }

    /**
     * Select a button in this view
     * @param aspectRatio to select
     */
    public void selectAspectRatio(PrintAspectRatio aspectRatio) {
        // Only CLASSIC and ORIGINAL have a tagged button, so those are the values this method can
        // select.
        mSelectedAspectRatio = aspectRatio;

        View selectedButton = mButtonLayout.findViewWithTag(aspectRatio);
        selectedButton.setSelected(true);

        switchDescriptionText(aspectRatio);
        // Unlike a tap, this path does not notify the listener, so code can restore a selection
        // without triggering the callback.
        deselectAllButtons(mButtonLayout, selectedButton);
    }

    /**
     * Interface definition for a callback to be invoked when the user select a aspect ratio.
     */
    public interface OnAspectRatioSelected {
        /**
         * Be called when an aspect ratio was selected.
         *
         * @param aspectRatio that was selected
         */
        void onAspectRatioSelected(PrintAspectRatio aspectRatio);
    }

}
