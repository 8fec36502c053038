/*
 * Wraps native Skia context and surface handles, which are held as long pointers, in owning Java
 * objects. In these objects a pointer of 0 means not created or already freed. A Surface is built
 * from a live Context's pointer and keeps a reference to that Context. Each object frees its
 * handle once, through destroy(), and finalize() is only a logged fallback for handles that were
 * never destroyed.
 */
package com.brilaro.wdg.skia;

import de.brilaro.core.log.Log;

/**
 * Provides some Skia low-level access.
 */
public class Backend {

    private static native void initJNI() throws Exception;
    static native void testThrow();

    static native long createContext();

    static native void destroyContext(long pointer);

    static native long createSurface(long pContext,
                                     long pSkBitmap /*the native reference to the skia backend storage*/);
    static native void destroySurface(long pointer);
    static native long surfaceGetCanvas(long pSurface);

    /**
     * Wraps the checked exception from initJNI in an unchecked one, keeping it as the cause, so
     * callers need no throws clause.
     */
    public static void ensure(){
        //try catch to get the exception message
        try {
            initJNI();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a context, then a surface over the bitmap's native storage, and frees both. If
     * surface creation fails, the context is freed before throwing, so neither handle leaks.
     */
    public static void test(ImageBitmap bitmap) {

        long ref = createContext();
        if (ref == 0) {
            throw new RuntimeException("context creation failed");
        }

        if (ref != 0) {

            long p = createSurface(ref, bitmap.getSkBitmap());
            if (p != 0) {
                destroySurface(p);
            } else {
                destroyContext(ref);
                throw new RuntimeException("surface creation failed");
            }

            destroyContext(ref);
        }
    }

    static public class Context {
        /**
         * Native context handle; 0 means it was never created or has been destroyed.
         */
        long pointer;

        public Context() throws Exception {
            pointer = Backend.createContext();
            if (0 == pointer) {
                throw new Exception("context creation failed - got a current GLcontext?");
            }
        }

        /**
         * Zeroing the pointer after freeing makes repeated calls, and a later finalize, do
         * nothing.
         */
        public void destroy() {
            if (pointer != 0) {
                if (SkiaGraphics.getInstance().logDestroy()) {
                    Log.d(getClass(), String.format("Destroying %d", pointer));
                }
                Backend.destroyContext(pointer);
                pointer = 0;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                if (pointer != 0) {
                    Log.e(getClass(), "You should destroy() these thingies yourself. Nobody knows how much memory they use...");
                    destroy();
                }
            } finally {
                super.finalize();
            }
        }
    }
    static public class Surface {
        long pointer;
        /**
         * Keeps the Context reachable while this surface is, so the context is not finalized
         * before the surface.
         */
        Context contextRef;
        public Surface(Context context, ImageBitmap bitmap) throws Exception {
            contextRef = context;
            // Reads the context's pointer at this moment; a context that was already destroyed
            // passes 0 here.
            pointer = Backend.createSurface(contextRef.pointer, bitmap.getSkBitmap());
            if (0 == pointer) {
                throw new Exception("surface creation failed!");
            }
        }

        /**
         * Fails fast after destroy instead of passing a zero handle to native code.
         */
        public long getSkCanvas() {
            if (pointer == 0) {
                throw new IllegalStateException("this is already destroyed");
            }
            return Backend.surfaceGetCanvas(pointer);
        }

        public void destroy() {
            if (pointer != 0) {
                if (SkiaGraphics.getInstance().logDestroy()) {
                    Log.d(getClass(), String.format("Destroying %d", pointer));
                }
                Backend.destroySurface(pointer);
                pointer = 0;
            }
            contextRef = null;
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                if (pointer != 0) {
                    Log.e(getClass(), "You should destroy() these thingies yourself. Nobody knows how much memory they use...");
                    destroy();
                }
            } finally {
                super.finalize();
            }
        }
    }
}
