/*
 * Shows the assistant step where the user types a project title into one centered text field.
 * createContent builds the field, and then focuses it and opens the soft keyboard once the view is
 * live. The getters, setters and key listener all use the field from createContent, so they need
 * it to have run first. The keyboard is closed when Enter is pressed and when the view is
 * detached.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

public class ViewProjectTitle extends AS_Title {
    private LinearLayout mContentLayout;
    private EditText edText;

    public ViewProjectTitle(UIController controller) {
        super(controller,R.string.as_title_project);
    }

    public ViewProjectTitle(UIController controller, int titleId) {
        super(controller,titleId);
    }

    @Override
    protected View createContent(UIController controller) {

        // The input width is a fixed dp value, 400dp on tablets and 250dp otherwise, and is
        // centered in the layout.
        final int desiredInputWidth = UIProperties.dipToPix(UIProperties.IsScreenTablet() ? 400:250);
        final int padding = UIProperties.GetPadding();

        Context context = getContext();

        setBackground(getContext().getResources().getDrawable(R.drawable.default_structured_background));

        FrameLayout frame = new FrameLayout(context);
        frame.setPadding(padding,0,padding,0);

        mContentLayout = new LinearLayout(context);
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        edText = new EditText(context);
        edText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        edText.setBackgroundResource(R.drawable.global_btn_icon_text_enabled);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(desiredInputWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        mContentLayout.setGravity(Gravity.CENTER_HORIZONTAL);


        mContentLayout.addView(
                edText,
                lp);
        // 40dp of space above and below keeps the field away from the title and the bottom edge.
        mContentLayout.setPadding(
                0,
                UIProperties.dipToPix(40),
                0,
                UIProperties.dipToPix(40));

        // The frame adds the side padding while the inner layout fills its width and wraps its
        // height.
        FrameLayout.LayoutParams frameLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frame.addView(mContentLayout,frameLP);

        // Posted to the field's message queue so that focus and the soft keyboard request run
        // after the view has been attached and laid out, not while the content is still being
        // built.
        edText.post(new Runnable() {
            @Override
            public void run() {
                edText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        return frame;
    }

    /**
     * Returns null for empty or whitespace-only input; other text is returned as typed, without
     * trimming.
     */
    public String getSelectedInformation() {

        String text = edText.getText().toString();
        if(text == null || text.trim().length() == 0){
            return null;
        }
        return edText.getText().toString();
    }

    public void setHintText(String text){
        edText.setHint(text);
    }

    public void setSelectedInformation(String text) {
      edText.setText(text);
    }

    public void closeKeyboard() {
        UtilsAndroid.closeKeyboard(getContext(),edText.getWindowToken());
    }

    /**
     * Closes the keyboard before the view leaves the window, so it does not stay open after the
     * step is gone.
     */
    @Override
    protected void onDetachedFromWindow() {
        UtilsAndroid.closeKeyboard(getContext(),edText.getWindowToken());
        super.onDetachedFromWindow();
    }

    /**
     * Replaces any earlier key listener on the field; the given click listener receives the
     * EditText as its view.
     */
    public void setOnKeyboardGoListener(final OnClickListener listener) {
        edText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is handled and consumed; its key-up and all other
                // keys return false and go on to normal handling.
                if(event != null && (event.getAction()==KeyEvent.ACTION_DOWN)
                        && (keyCode==KeyEvent.KEYCODE_ENTER)){

                    if(listener != null) {
                        listener.onClick(edText);
                    }
                    // The keyboard is closed even when no listener is given.
                    UtilsAndroid.closeKeyboard(getContext(),edText.getWindowToken());
                    return true;
                }
                return false;
            }
        });
    }
}
