/*
 * Shows a bottom sheet with plus and minus buttons around a text view that holds a photo count,
 * which is read and written as decimal text. Each tap parses the current text, writes the new
 * value through setAmount and then reports getAmount to the listener. The minus button stops at 1,
 * and the close button toggles the sheet.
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

/**
 * Bottom sheet for setting count of photos.
 */
public class ViewBottomSheetPhotoCount extends ViewBottomSheet {

    private TextView mAmount;
    private OnChangeAmount mOnChangeAmount;

    public ViewBottomSheetPhotoCount(@NonNull Context context) {
        super(context);

        init();
    }

    public ViewBottomSheetPhotoCount(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ViewBottomSheetPhotoCount(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_photocount, this, false);
        mAmount = sheetView.findViewById(R.id.option_text);
        View plusButton = sheetView.findViewById(R.id.plus_button);
        View minusButton = sheetView.findViewById(R.id.minus_button);
        sheetView.findViewById(R.id.button_close).setOnClickListener(v -> toggleBottomSheet());

        plusButton.setOnClickListener((v) -> {
            // With no text the count starts at 1 and the listener is not called.
            if(mAmount.getText() == null){
                mAmount.setText("1");
                return;
            }
            // Parses the shown text, so for "3" a tap writes "4" and reports 4.
            Integer text = Integer.valueOf(mAmount.getText().toString());
            setAmount(text + 1);

            if(mOnChangeAmount != null){
                mOnChangeAmount.onChangeAmount(getAmount());
            }
        });

        minusButton.setOnClickListener((v) -> {
            // A count of 1 or below is reset to "1" and not reported, which keeps the minus button
            // from going under 1; from "2" a tap writes "1" and reports 1.
            if(mAmount.getText() == null || Integer.valueOf(mAmount.getText().toString()) <= 1){
                mAmount.setText("1");
                return;
            }
            setAmount(Integer.valueOf(mAmount.getText().toString()) -1);

            if(mOnChangeAmount != null){
                mOnChangeAmount.onChangeAmount(getAmount());
            }
        });

        addView(sheetView);
    }

    public void setListenerOnChangeAmount(OnChangeAmount listenerOnChangeAmount){
        mOnChangeAmount = listenerOnChangeAmount;
    }

    /**
     * Set amount
     * @param amount to set
     */
    public void setAmount(Integer amount) {
        // Stores the count as text with no range check, so a value below 1 set here is only raised
        // to 1 by the next minus tap.
        mAmount.setText("" + amount);
    }

    /**
     * Get amount
     * @return current amount in the layout
     */
    public Integer getAmount() {
        // Returns null only when the text view has no text; otherwise the shown text is parsed.
        if(mAmount.getText() == null){
            return null;
        }
        return Integer.valueOf(mAmount.getText().toString());
    }

    /**
     * Called when amount changed
     */
    public interface OnChangeAmount
    {
        /**
         * @param amount changed
         */
        void onChangeAmount(int amount);
    }
}
