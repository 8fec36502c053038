/*
 * Wraps an android Xfermode as an IXfermode, either given directly or built as a
 * PorterDuffXfermode from a wdg Mode by matching constant names; destroy only sets a flag and
 * releases nothing.
 */
package de.brilaro.wdg.android;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IXfermode;

/**
 * {@link IXfermode} over an android.graphics.Xfermode.
 */
public class AndroidXfermode implements IXfermode {
    private final Xfermode mXfermode;
    private boolean mDestroyed;

    public AndroidXfermode(Xfermode xfermode) {
        mXfermode = xfermode;
    }

    public AndroidXfermode(Mode mode) {
        this(new PorterDuffXfermode(toPorterDuff(mode)));
    }

    public Xfermode getDelegate() {
        return mXfermode;
    }

    /**
     * valueOf throws IllegalArgumentException for any Mode constant that has no PorterDuff.Mode of
     * exactly the same name.
     */
    static PorterDuff.Mode toPorterDuff(Mode mode) {
        // the constants carry the same names
        return PorterDuff.Mode.valueOf(mode.name());
    }

    @Override
    public IGraphics getGraphics() {
        return AndroidGraphics.getInstance();
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void destroy() {
        mDestroyed = true;
    }
}
