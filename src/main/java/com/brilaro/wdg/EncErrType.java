package com.brilaro.wdg;

/**
 * Kinds of encoding errors, see {@link EncErr}.
 */
public enum EncErrType {
    /** the data could not be written to its data source */
    DataSource,
    /** writing failed with an I/O error */
    Io,
    /** the format is not supported */
    UnsupportedFormat,
    /** not enough memory to encode */
    OutOfMemory
}
