/*
 * Wraps a native recoder handle: the constructor creates it and fails on a zero handle, and recode
 * sets the input and output URIs, then runs, turning any nonzero status into an exception.
 */
package com.brilaro.wdg.ffmpeg.impl;

public class OpenMaxRecoder {
    long myPointer;

    public OpenMaxRecoder() throws Exception {
        myPointer = omrCreate();
        if (myPointer == 0)
            throw new Exception("OpenMAX is missing key-features or out of memory");
    }

    /**
     * Zeroing the handle after destroying it keeps a repeated call from releasing it twice.
     */
    protected void finalize() {
        if (myPointer != 0) {
            omrDestroy(myPointer);
            myPointer = 0;
        }
    }

    public void recode(String input, String output) throws Exception {
        if (omrSetInputURI(myPointer, input) != 0)
            throw new Exception("Setting input failed");
        if (omrSetOutputURI(myPointer, output) != 0)
            throw new Exception("Setting output failed");
        if (omrRecode(myPointer) != 0)
            throw new Exception("Recoding failed!");
    }

    static {
        // Loaded when the class initializes, before any native method can run.
        System.loadLibrary("openmax");
    }

    private static native long omrCreate();

    private static native void omrDestroy(long handle);

    private static native int omrSetInputURI(long handle, String input);

    private static native int omrSetOutputURI(long handle, String output);

    private static native int omrRecode(long handle);
}
