/*
 * Wraps an android Typeface behind the WDTypeface interface, forwarding style, bold and italic
 * queries to it and exposing the wrapped instance through getDelegate for platform drawing calls.
 */
package de.brilaro.wdg.android;

import android.graphics.Typeface;

import de.brilaro.wdg.WDTypeface;

public class AWDTypeface implements WDTypeface{

    private final Typeface typeface;

    public AWDTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public int getStyle() {
        return typeface.getStyle();
    }

    @Override
    public boolean isBold() {
        return typeface.isBold();
    }

    @Override
    public boolean isItalic() {
        return typeface.isItalic();
    }

    public Typeface getDelegate() {
        return typeface;
    }
}
