package de.brilaro.cwassistant.jni;

/**
 * Loads the native library.
 */

public class CWAssistantLib {
    public static void load() {
        // Called from several static initializers; the runtime ignores repeated loads of the same
        // library.
        System.loadLibrary("cwassistant");
    }
}
