/*
 * Stand-in for the Wacom ink SDK (WILL for Android), com.wacom.ink.rendering.EGLRenderingContext: an EGL
 * context for the ink canvas. The stand-in renders on the CPU, so binding and swapping only track state.
 * initContext and createEGLSurface are private as in the SDK (DrawingArea3 calls them by reflection).
 */
package com.wacom.ink.rendering;

public class EGLRenderingContext {
    private final EGLConfiguration mConfig;
    private boolean mInitialized;
    private Object mSurface;
    private boolean mBound;
    private boolean mDestroyed;
    private int mSwaps;

    public EGLRenderingContext(EGLConfiguration config) {
        mConfig = config;
    }

    private void initContext() {
        mInitialized = true;
    }

    private void createEGLSurface(Object surface) {
        mSurface = surface;
    }

    public void bindEGLContext() {
        mBound = true;
    }

    public void unbindEGLContext() {
        mBound = false;
    }

    public void swap() {
        mSwaps++;
    }

    public void destroy() {
        mDestroyed = true;
        mBound = false;
        mSurface = null;
    }

    public static class EGLConfiguration {
        public final int red, green, blue, alpha, depth, stencil;

        public EGLConfiguration() {
            this(8, 8, 8, 8, 0, 0);
        }

        public EGLConfiguration(int red, int green, int blue, int alpha, int depth, int stencil) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            this.depth = depth;
            this.stencil = stencil;
        }
    }
}
