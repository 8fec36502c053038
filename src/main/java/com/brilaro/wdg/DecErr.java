package com.brilaro.wdg;

import de.brilaro.core.lang.OutOfMemoryRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import std.Err;
import std.Lang;
import std.Optional;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Represents a Decoding error
 */
public final class DecErr extends Err<DecErrType> {
    private String mDataSourceId;
    private Id mId;

    /**
     * Creates a new instance with the given type and no attached cause.
     *
     * @param type The type, never null.
     */
    public DecErr(DecErrType type) {
        super(type);
    }

    /**
     * Creates a new instance with the given type and cause.
     *
     * @param type     The type, never null.
     * @param causeErr An attached cause.
     */
    public DecErr(DecErrType type, Err<?> causeErr) {
        super(type, causeErr);
    }

    /**
     * Creates a new instance with the given type and thrown native exception.
     *
     * @param type                The type, never null.
     * @param causeThrowable An attached cause.
     */
    public DecErr(DecErrType type, Throwable causeThrowable) {
        super(type, causeThrowable);
    }

    /**
     * Creates a new instance with the given type and no attached cause.
     *
     * @param type        The type, never null.
     * @param description A user friendly description.
     */
    public DecErr(DecErrType type, String description) {
        super(type, description);
    }

    /**
     * Creates a new instance with the given type and cause.
     *
     * @param type        The type, never null.
     * @param description A user friendly description.
     * @param causeErr    An attached cause.
     */
    public DecErr(DecErrType type, String description, Err<?> causeErr) {
        super(type, description, causeErr);
    }

    /**
     * Creates a new instance with the given type and thrown native exception.
     *
     * @param type                The type, never null.
     * @param description    A user friendly description.
     * @param causeThrowable An attached cause.
     */
    public DecErr(DecErrType type, String description, Throwable causeThrowable) {
        super(type, description, causeThrowable);
    }


    /**
     * Creates a new error underlying a data source error.
     *
     * @param dsErr The original error from a data source.
     * @return The mapped error.
     */
    public static DecErr fromDataSource(DSErr dsErr) {
        return new DecErr(DecErrType.DataSource, dsErr);
    }

    /**
     * Creates a new list of  errors each underlying a data source error.
     *
     * @param dsErrList The original list of errors from a data source.
     * @return The mapped errors.
     */
    public static List<DecErr> fromDataSource(List<DSErr> dsErrList) {
        // A new list is returned on every call; an empty input gives an empty list and a null
        // input throws.
        List<DecErr> errs = new ArrayList<>();
        for (DSErr err : dsErrList) {
            errs.add(fromDataSource(err));
        }
        return errs;
    }

    /**
     * Creates a copy of this error with the given message appended to its description.
     *
     * @param message the message to append for the given operation.
     * @return A new Err instance with the same type and cause.
     */
    public DecErr appendMessage(String message) {
        // The cause Err takes precedence over a cause Throwable; the copy keeps whichever one is
        // present and never both.
        if (getCauseErr().isPresent()) {
            // The message goes in parentheses straight after the old description, e.g. "Read
            // failed" and "x.png" give "Read failed(x.png)".
            return new DecErr(getType(), getDescription() + "(" + message + ")", getCauseErr().get());
        } else if (getCauseThrowable().isPresent()) {
            return new DecErr(getType(), getDescription() + "(" + message + ")", getCauseThrowable().get());
        } else {
            return new DecErr(getType(), getDescription() + "(" + message + ")");
        }

    }

    /**
     * Returns the DataSource which initiated the request
     */
    public Optional<String> getDataSourceId() {
        // The value is wrapped even while the field is still unset, so presence depends on how
        // Optional.some treats null.
        return Optional.some(mDataSourceId);
    }

    /**
     * the id of the request
     */
    public Optional<Id> getId() {
        return Optional.some(mId);
    }

    /**
     * sets the DataSource id
     */
    public void setDataSourceId(String id) {
        mDataSourceId = id;

    }

    /**
     * sets the id
     */
    public void setId(Id id) {
        mId = id;
    }

    /**
     * sets the id and the data source id
     */
    public DecErr enrichErr(@Nullable Id id) {
        // A null id leaves both fields untouched; a non-null id also overwrites the data source id
        // with the one the id carries.
        if (id != null) {
            setId(id);
            setDataSourceId(id.getDataSourceId());
        }
        // Returns this same instance, not a copy, so calls can be chained on the error being
        // built.
        return this;
    }

    /**
     * maps a throwable to an DecErr type
     *
     * @param t the thrown throwable
     * @return mapped error
     */
    @Nullable
    public static DecErr mapThrowable(final Throwable t) {
        // The unmatched case maps anything not listed to Corrupted. Both the OutOfMemoryError and
        // the OutOfMemoryRuntimeException give OutOfMemory. An IOException is routed through the
        // data source mapping instead of wrapped directly.
        return Lang.matchTrace(t,
                Lang.unmatched(e -> new DecErr(DecErrType.Corrupted, t)),
                Lang.is(OutOfMemoryError.class, e -> new DecErr(DecErrType.OutOfMemory, t)),
                Lang.is(OutOfMemoryRuntimeException.class, e -> new DecErr(DecErrType.OutOfMemory, t)),
                Lang.is(IOException.class, e -> DecErr.fromDataSource(DSErr.auto(t))),
                Lang.is(DecodingException.class, e -> new DecErr(DecErrType.Corrupted, t))
        );
    }
}
