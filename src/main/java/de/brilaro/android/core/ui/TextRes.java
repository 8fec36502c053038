/*
 * Holds either a literal text or a resource id, chosen by the factory. getText prefers the literal
 * and resolves the id only when a context is supplied. Id 0 means no resource.
 */
package de.brilaro.android.core.ui;

import android.content.Context;

/**
 * A text given either as a string resource id or as a char sequence, resolved when a context is at hand.
 */
public final class TextRes {
    private final int mResId;
    private final CharSequence mText;

    private TextRes(int resId, CharSequence text) {
        mResId = resId;
        mText = text;
    }

    public static TextRes from(int resId) {
        return new TextRes(resId, null);
    }

    public static TextRes from(CharSequence text) {
        return new TextRes(0, text);
    }

    public static TextRes from(String text) {
        return new TextRes(0, text);
    }

    /**
     * @param resIdOrText an Integer resource id or a CharSequence
     */
    public static TextRes from(Object resIdOrText) {
        if (resIdOrText instanceof Integer) {
            return from(((Integer) resIdOrText).intValue());
        }
        // Any other object is stored as its toString; null stays null, so getText returns null.
        return new TextRes(0, resIdOrText == null ? null : resIdOrText.toString());
    }

    /**
     * @return the text, or null if neither a text nor a resource id was given
     */
    public String getText(Context context) {
        if (mText != null) {
            return mText.toString();
        }
        if (mResId != 0) {
            return context.getString(mResId);
        }
        return null;
    }

    @Override
    public String toString() {
        // A resource shows as @ plus its id in hex, so id 255 gives "@ff"; an empty instance gives
        // "@0".
        return mText != null ? mText.toString() : "@" + Integer.toHexString(mResId);
    }
}
