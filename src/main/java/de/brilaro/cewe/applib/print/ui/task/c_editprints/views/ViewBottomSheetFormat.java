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
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;

import java.util.List;

/**
 * Bottom sheet for selecting a format.
 */
public class ViewBottomSheetFormat extends ViewBottomSheet {
    /**
     * Last format picked by tap; selectFormat does not update it.
     */
    private PrintType mSelectedFormat;
    private OnFormatSelected mOnFormatSelected;
    private ViewGroup mButtonLayout;

    public ViewBottomSheetFormat(@NonNull Context context) {
        super(context);

        init();
    }

    public ViewBottomSheetFormat(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ViewBottomSheetFormat(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_format, this, false);
        mButtonLayout = sheetView.findViewById(R.id.button_layout);
        sheetView.findViewById(R.id.button_close).setOnClickListener(v -> toggleBottomSheet());

        addView(sheetView);
    }

    /** Add a new button for the given format
     *
     * @param printType that this button represents
     */
    private void addButton(PrintType printType) {
        // Quad formats get their own button layout.
        int layout = !UtilPrintInfo.isQuadFormat(printType)
                ? R.layout.bottom_sheet_format_button
                : R.layout.bottom_sheet_format_button_quad;

        ViewGroup button = (ViewGroup) LayoutInflater.from(getContext()).inflate(layout, mButtonLayout, false);
        // Tagged with the id rather than the type so lookup in selectFormat matches by id
        // equality.
        button.setTag(printType.getId());
        button.setOnClickListener(v -> {
            mSelectedFormat = printType;
            deselectAllButtons(mButtonLayout, button);
            button.setSelected(true);

            if (mOnFormatSelected != null) {
                mOnFormatSelected.onFormatSelected(mSelectedFormat);
            }
        });

        TextView smallerSideText = button.findViewById(R.id.format_button_inside_text);
        smallerSideText.setText(UtilPrintInfo.getSmallSideSizeText(getContext(), printType));

        TextView formatType = button.findViewById(R.id.format_button_text);
        formatType.setText(UtilPrintInfo.getProductName(getContext(), printType));

        mButtonLayout.addView(button);
    }

    /**
     * Programmatically select a format
     *
     * @param printType to select
     */
    public void selectFormat(PrintType printType) {
        // A null type selects nothing and clears every button, since a null except view matches no
        // child.
        View selectedButton = null;
        if(printType != null){
            // Throws if no button with that id exists, so setAvailableFormats must have included
            // it first.
            selectedButton = mButtonLayout.findViewWithTag(printType.getId());
            selectedButton.setSelected(true);
        }

        deselectAllButtons(mButtonLayout, selectedButton);
    }

    /**
     * Register a callback to be invoked when a format is selected
     * @param onFormatSelected The callback that will run
     */
    public void setOnFormatSelectedListener(OnFormatSelected onFormatSelected) {
        mOnFormatSelected = onFormatSelected;
    }

    /**
     * Set all available formats
     * @param availableFormats list of all available formats for this article
     */
    public void setAvailableFormats(List<PrintType> availableFormats) {
        // Old buttons are dropped so repeated calls do not duplicate entries.
        mButtonLayout.removeAllViews();

        for (PrintType format: availableFormats) {
            addButton(format);
        }
    }

    /**
     * Interface definition for a callback to be invoked when the user select a format.
     */
    public interface OnFormatSelected {
        /**
         * Be called when a format was selected.
         *
         * @param printType that was selected
         */
        void onFormatSelected(PrintType printType);
    }
}
