/*
 * Holds shared TextViewStyle instances so that callers reuse one object per style. The heading
 * style is created when the class loads. The icon-and-text button style is built on its first
 * request and cached in a static field.
 */
package de.brilaro.cewe.applib.core.ui;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.model.TextViewStyle;

/**
 * Shared text view styles for reuse.
 */
public class Style {
    private static TextViewStyle sDefaultHeadingTextView = new TextViewStyle(null, Color.BLACK, 16.0f, Typeface.DEFAULT_BOLD, null);
    private static TextViewStyle sIconTextButton = null;

    private Style() {
    }

    public static TextViewStyle getDefaultHeadingTextViewStyle() {
        return sDefaultHeadingTextView;
    }

    public static TextViewStyle getIconTextButton() {
        if (sIconTextButton == null) {
            int iconPadding = 0;
            int iconLeft = UIProperties.dipToPix(5f);
            int iconRight = UIProperties.dipToPix(10f);

            // The Rect sets a left inset of 5 dp, top 0, right 10 dp and bottom 0, all converted
            // to pixels, and 0xff4d4d4d is an opaque dark gray.
            sIconTextButton = new TextViewStyle(R.drawable.btn_icon_and_text, 0xff4d4d4d, 14f, null, new Rect(iconLeft, iconPadding, iconRight, 0));

        }
        return sIconTextButton;
    }

}
