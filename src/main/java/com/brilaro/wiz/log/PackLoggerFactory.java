/*
 * Decouples creating a pack logger from its implementation; callers pass the log file.
 */
package com.brilaro.wiz.log;

import java.io.File;
import java.io.IOException;

/**
 * Creates the pack logger of a repository.
 */
public interface PackLoggerFactory {
    PackLogger createLogger(File logFile) throws IOException;
}
