/*
 * Turns an input stream into a file write: apply hands the stream to ViewTree.copyStreamToFile for
 * the file given at creation and returns that call's result.
 */
package com.brilaro.wiz.app.fx.task.explorer;

import java.io.File;
import java.io.InputStream;

import std.ExceptionalFunction;

final class ViewTreeSaveNodeFunction implements ExceptionalFunction {

    private final File file;

    private ViewTreeSaveNodeFunction(File file) {
        this.file = file;
    }

    public static ExceptionalFunction create(File file) {
        return new ViewTreeSaveNodeFunction(file);
    }

    @Override
    public Object apply(Object inputStream) {
        try {
            return ViewTree.copyStreamToFile(file, (InputStream) inputStream);
        } catch (Throwable t) {
            // rethrow never returns normally; writing throw here tells the compiler this path
            // ends, while the original Throwable propagates unchanged to the caller.
            throw rethrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
