/*
 * Contract for a described repository check that reports its findings through PrintOut at verbose,
 * error or warning level.
 */
package com.brilaro.wiz.fsck;

import com.brilaro.wiz.Options;

import java.io.File;
import java.io.IOException;

public interface Verifier {
    String getDescription();

    void verify(Options options, File baseDir, PrintOut printOut) throws IOException;

    interface PrintOut {
        void verbose(Object msg, Object... args);

        void err(Object msg, Object... args);

        void warn(Object msg, Object... args);
    }
}
