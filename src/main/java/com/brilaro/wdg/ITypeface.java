/*
 * Font face contract giving its style and its family name, both as one name and per locale.
 */
package com.brilaro.wdg;

import java.util.Locale;
import java.util.Map;

/**
 * A font face of a family in a style.
 */
public interface ITypeface {
    FontStyle getFontStyle();

    /**
     * The family's names by locale.
     */
    Map<Locale, String> getFamilyNames();

    String getFamilyName();
}
