/*
 * Auto-complete text field that, while building the keyboard's input connection, copies the hint
 * of an enclosing TextInputLayout into EditorInfo when no hint has been set. Input methods can
 * then show the floating label text as their hint.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.google.android.material.textfield.TextInputLayout;

public class AutoCompleteEditText extends AppCompatAutoCompleteTextView
{
    public AutoCompleteEditText(Context context)
    {
        super(context);
    }

    public AutoCompleteEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AutoCompleteEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // Runs only when a connection was created and the superclass left hintText empty, so an
        // explicitly set hint always wins.
        if (inputConnection != null && outAttrs.hintText == null)
        {
            // Use the layout hint if available
            ViewParent parentView = getParent();
            // Only the direct parent is checked; a TextInputLayout further up the view hierarchy
            // is not found.
            if (parentView instanceof TextInputLayout)
            {
                outAttrs.hintText = ((TextInputLayout) parentView).getHint();
            }
        }
        return inputConnection;
    }
}
