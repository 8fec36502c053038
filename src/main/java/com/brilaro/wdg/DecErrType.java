package com.brilaro.wdg;

/**
 * Kinds of decoding errors, see {@link DecErr}.
 */
public enum DecErrType {
    /** the data could not be read from its data source */
    DataSource,
    /** reading failed with an I/O error */
    Io,
    /** the data is not a valid image or video */
    Corrupted,
    /** the format is not supported */
    UnsupportedFormat,
    /** not enough memory to decode */
    OutOfMemory,
    /** the executing task was rejected or interrupted */
    Executor
}
