/*
 * Wraps a PicasaErrorType in the shared Err type, optionally with a description, a cause Throwable
 * or a wrapped Err; each constructor taking a description passes it through truncateDescription
 * first.
 */
package de.brilaro.picasa;

import std.Err;

/**
 * An Err implementation carrying a PicasaErrorType
 */
public class PicasaErr extends Err<PicasaErrorType> {

    public PicasaErr(PicasaErrorType type, String description) {
        super(type,truncateDescription(description));
    }

    public PicasaErr(PicasaErrorType type) {
        super(type);
    }

    public PicasaErr(PicasaErrorType type, Throwable throwable) {
        super(type, throwable);
    }

    public PicasaErr(PicasaErrorType type, String description, Throwable throwable) {
        super(type, truncateDescription(description), throwable);
    }
    public PicasaErr(PicasaErrorType type, Err<?> err) {
        super(type, err);
    }

    public PicasaErr(PicasaErrorType type, String description, Err<?> err) {
        super(type, truncateDescription(description), err);
    }

    /**
     * Text shorter than 1024 characters passes unchanged; longer text keeps its first 1020
     * characters plus three dots, 1023 in all.
     */
    protected static String truncateDescription(String description){
        if(description.length()<1024){
            return description;
        }
        return description.substring(0,1020)+"...";
    }
}
