/*
 * An error value for the file picker: it tags a failure with an FPErrType kind and passes any
 * message, Throwable or causing Err to the std Err base through matching constructors.
 */
package de.brilaro.android.filepicker;

import androidx.annotation.Nullable;

import std.Err;

public class FPError extends Err<FPError.FPErrType> {

    /**
     * Kinds of file picker failure; a new kind must be added here before an FPError can carry it.
     */
    public enum FPErrType {
        CannotGoUp,
    }

    public FPError(FPErrType errType) {
        super(errType);
    }

    public FPError(FPErrType errType, @Nullable Throwable throwable) {
        super(errType, throwable);
    }

    public FPError(FPErrType errType, @Nullable Err<?> errCause) {
        super(errType, errCause);
    }

    public FPError(FPErrType errType, @Nullable String errMsg) {
        super(errType, errMsg);
    }

    public FPError(FPErrType errType, @Nullable String errMsg, @Nullable Err<?> errCause) {
        super(errType, errMsg, errCause);
    }

    public FPError(FPErrType errType, @Nullable String errMsg, @Nullable Throwable throwable) {
        super(errType, errMsg, throwable);
    }
}
