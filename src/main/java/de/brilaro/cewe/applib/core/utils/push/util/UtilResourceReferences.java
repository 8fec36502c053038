/*
 * Resolves strings that may be Android resource references of the form "@kind/name", so config
 * values can be either literal text or resources.
 */
package de.brilaro.cewe.applib.core.utils.push.util;

import android.content.Context;

import androidx.annotation.Nullable;

public class UtilResourceReferences
{
    private static final String REFERENCE_PATTERN = "^@(.+?)/(.+)$";

    public static boolean isReference(@Nullable final String variableString)
    {
        return variableString != null && variableString.matches(REFERENCE_PATTERN);
    }

    public static int getIdentifier(final Context context, @Nullable final String variableString)
    {
        if(!isReference(variableString))
        {
            return 0;
        }

        // Both groups come from the same pattern, and the lazy first group stops at the first
        // slash. For example, "@string/promo_title" gives kind "string" and name "promo_title".
        final String variableKind     = variableString.replaceFirst(REFERENCE_PATTERN, "$1");
        final String variableName     = variableString.replaceFirst(REFERENCE_PATTERN, "$2");
        final String packageName      = context.getApplicationContext().getPackageName();
        return context.getResources().getIdentifier(variableName, variableKind, packageName);
    }

    public static String getText(final Context context, @Nullable final String refOrLiteral)
    {
        final int refId = getIdentifier(context, refOrLiteral);
        // An id of 0 means a literal, a null, or a reference the package doesn't define. In each
        // case the input itself is returned, so an undefined "@string/x" is shown as that text.
        return refId == 0 ? refOrLiteral : context.getString(refId);
    }
}
