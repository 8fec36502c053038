/*
 * Declares typeface queries: the int style, plus bold and italic checks.
 */
package de.brilaro.wdg;


/**
 * A typeface of the legacy drawing API.
 */
public interface WDTypeface {
    int getStyle();
    boolean isBold();
    boolean isItalic();
}
