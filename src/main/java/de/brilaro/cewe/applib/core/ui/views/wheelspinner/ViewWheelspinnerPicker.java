/*
 * A non-editable text field that shows the caption of the chosen model item and, when tapped,
 * opens a wheel spinner dialog to pick another. setModel must run first, since it builds the
 * dialog, fills it from the model adapter and wires the tap and pick listeners. A pick updates the
 * field text, the adapter's selection and mSelected, then notifies the optional callback.
 * setSelection and resetSelection change the choice from code without opening the dialog.
 */
package de.brilaro.cewe.applib.core.ui.views.wheelspinner;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;

import de.brilaro.android.views.MVW_Wheelspinner.OnItemClickedListener;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

public class ViewWheelspinnerPicker<Model> extends EditText {

	private DialogWheelSpinner<Model> mDialog;
	private IModelAdapter<Model> mModelAdapter;
	private Model mSelected;
    private SelectionCallback<Model> mCallback;

    public interface SelectionCallback<AdapterItem>{
        void onSelected(AdapterItem item);
    }

	public ViewWheelspinnerPicker(UIController ctx) {
		super(ctx.getContext());
		// Only this constructor applies the spinner background and blocks typing and focus; the
		// AttributeSet constructors leave the EditText as it is.
		init(ctx);
	}

	public void init(UIController ctx) {
		setBackgroundResource(R.drawable.global_spinner_ab_default_holo_light);
		// With no input type and no focus, a tap goes to the click listener set in setModel rather
		// than starting text entry.
		setInputType(InputType.TYPE_NULL);
		setFocusable(false);
	}

	public ViewWheelspinnerPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewWheelspinnerPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    public void setSelectionCallback(SelectionCallback<Model> selectionCallback) {
        mCallback = selectionCallback;
    }

    public Model getSelectedItem(){
	    return mSelected;
    }

    public void setSelection(Model model){
        mSelected = model;
	    if(mModelAdapter != null) {
            // The adapter returns the item's index, or -1 if it does not hold it; in that case the
            // dialog is not moved, but mSelected and the text still take the new item.
            int position = mModelAdapter.setSelectedItem(mSelected);
            if(position != -1){
                mDialog.setPreSelected(position);
            }
            setText(mModelAdapter.getModelCaption(mSelected));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(enabled){
            setTextColor(Color.BLACK);
        }else {
            setTextColor(0xFFAAAAAA);
        }
    }

    public void resetSelection() {
        mSelected = mModelAdapter.getSelectedItem();
        if (mDialog != null) {
            mDialog.setPreSelected(mModelAdapter.getSelectedItem());
        }
	    if(mModelAdapter != null) {
            setText(mModelAdapter.getModelCaption(mModelAdapter.getSelectedItem()));
        }

    }

    public IModelAdapter<Model> getModel() {
        return mModelAdapter;
    }

    public void setModel(IModelAdapter<Model> modelAdapter) {

        mModelAdapter = modelAdapter;

        // The dialog must exist before resetSelection, which preselects in it; that preselection
        // is posted, so it sees the adapter set on the next line.
        mDialog = new DialogWheelSpinner<Model>(getContext());
        resetSelection();
        mDialog.setAdapter(new AdapterSimpleText<Model>(mModelAdapter));
        mDialog.getWheelspinner().setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL);

        mDialog.setListenerWheelspinner(new OnItemClickedListener() {

            @Override
            public void onSelectedItemClicked(Adapter parent, int position) {
                mDialog.getDialog().dismiss();
                // The dialog's adapter is the AdapterSimpleText built above, whose items are Model
                // values, so the cast holds.
                mSelected = (Model) parent.getItem(position);
                setText(mModelAdapter.getModelCaption(mSelected));
                mModelAdapter.setSelectedItem(mSelected);
                if (mCallback != null) {
                    mCallback.onSelected(mSelected);
                }
            }

            @Override
            public void onItemClicked(Adapter parent, int position) {
            }
        });
        setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.getDialog().show();
                // Each opening preselects the adapter's current selection, so a dialog that was
                // scrolled and closed without a pick starts again at the chosen item.
                Model selectedItem = mModelAdapter.getSelectedItem();

                mDialog.setPreSelected(selectedItem);
                setText(mModelAdapter.getModelCaption(selectedItem));
            }
        });
        // a single entry leaves nothing to pick
        setEnabled(mModelAdapter.getCount()>1);
    }

    public interface IModelAdapter<Model> {
        int getCount();

        Model getItem(int position);

        Model getSelectedItem();

        String getModelCaption(Model model);

        int setSelectedItem(Model item);
    }
}
