/*
 * Java view of a native path whose drawing methods are native instance methods. Instances come
 * only from the static native create, because the constructor that takes a handle is private.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPath;
import com.brilaro.wdg.internal.Native;

import de.brilaro.core.log.Log;

public class Path implements IPath {
    static {
        Native.ensure();
    }


    private long mPointer;


    private Path(long pointer) {
        mPointer = pointer;
    }

    /**
     * Logs every finalization, then calls destroy only while mPointer is nonzero.
     */
    @Override
    protected void finalize() {
        Log.d(getClass(), String.format("Finalizing %d", mPointer));
        if (mPointer != 0) {
            destroy();
        }
    }

    public native void destroy();

    @Override
    public IGraphics getGraphics() {
        return SkiaGraphics.getInstance();
    }

    public static native Path create();


    @Override
    public native void moveTo(float x, float y);

    @Override
    public native void rLineTo(float x, float y);

    @Override
    public native void lineTo(float x, float y);

    public native long getSkPath();

    @Override
    public native void cubicTo(float controlX1, float controlY1, float controlX2, float controlY2, float x, float y);
}
