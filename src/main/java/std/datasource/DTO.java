/*
 * Holds a data source id and a map from field class to a Result that carries either the field or a
 * DSErr, and offers typed reads over that map. The get overloads and getAbstraction look fields up
 * by class: a missing key yields the default value or a new AbstractionNotAvailable error, and a
 * stored error is passed on or replaced by the default. replaceFieldValue and both removeField
 * overloads leave the receiver's map alone and build a copied map for a new DTO. Instances come
 * from define, which hands off to DTOBuilder, and getInternalFields gives same-package code such
 * as the JSON factory the live map.
 */
package std.datasource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import std.Collections;
import std.Function;
import std.Panic;
import std.Result;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The data transfer object contains all known fields of the given abstraction. Each field is wrapped into a Result,
 * so a field may also carry an error instead of a value.
 * <p>
 * Use {@link #replaceFieldValue(String, Class, Function)} to derive a copy with a changed field value.
 */
public final class DTO {
    private final String mDataSourceId;

    /**
     * Keyed by field class; each value is either the field instance for that class or the DSErr
     * explaining why it could not be obtained.
     */
    private final Map<Class<? extends Field>, Result<? extends Field, DSErr>> mAbstractions;


    /**
     * Stores the given map reference without copying, so later changes the caller makes to that
     * map show through this DTO.
     */
    DTO(String dataSourceId, Map<Class<? extends Field>, Result<? extends Field, DSErr>> abstractions) {
        mDataSourceId = dataSourceId;
        mAbstractions = abstractions;
    }


    public static DTOBuilder define(String dataSourceId) {
        return DTOBuilder.define(dataSourceId);
    }


    public String getDataSourceId() {
        return mDataSourceId;
    }

    /**
     * Builds a fresh set holding only the ok entries, each unwrapped to its field, so errored
     * fields are silently left out.
     */
    public Set<Map.Entry<Class<? extends Field>, ?>> getAbstractions() {
        Set<Map.Entry<Class<? extends Field>, ?>> set = new HashSet<>();
        for (Map.Entry<Class<? extends Field>, Result<? extends Field, DSErr>> entry : mAbstractions.entrySet()) {
            if (entry.getValue().isOk()) {
                set.add(new Map.Entry() {
                    @Override
                    public Object getKey() {
                        return entry.getKey();
                    }

                    @Override
                    public Object getValue() {
                        return entry.getValue().get();
                    }

                    @Override
                    public Object setValue(Object value) {
                        // The argument is ignored and the backing map is untouched; the call only
                        // reports the current field.
                        return getValue();
                    }
                });
            }
        }
        return set;
    }

    Map<Class<? extends Field>, Result<? extends Field, DSErr>> getInternalFields() {
        return mAbstractions;
    }

    /**
     * Returns the field's plain value, falling back to defaultValue both when the class is absent
     * and when its entry holds an error, so the caller cannot tell those cases apart.
     */
    public <X, T extends Field<X>> X get(Class<T> type, X defaultValue) {
        Result<T, DSErr> result = (Result<T, DSErr>) mAbstractions.get(type);
        if (result == null) {
            return defaultValue;
        }

        if (result.hasErr()) {
            return defaultValue;
        }

        return result.get().getValue();

    }

    /**
     * A stored Result is returned as is, so an error entry keeps its original DSErr; only an
     * absent class produces a new AbstractionNotAvailable error naming the class and this data
     * source id.
     */
    public <T extends Field> Result<T, DSErr> getAbstraction(Class<T> type) {
        Result<? extends Field, DSErr> result = mAbstractions.get(type);
        if (result == null) {
            return Result.<T, DSErr>err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, type.getName() + " for entry of '" + mDataSourceId + "'", false));
        }
        return (Result<T, DSErr>) result;
    }

    /**
     * Like the defaulting get, but reports failures: absence becomes a new AbstractionNotAvailable
     * error and an error entry is returned re-cast.
     */
    public <X, T extends Field<X>> Result<X, DSErr> get(Class<T> type) {
        Result<T, DSErr> result = (Result<T, DSErr>) mAbstractions.get(type);
        if (result == null) {
            return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, type.getName() + " for entry of '" + mDataSourceId + "'", false));

        }

        if (result.hasErr()) {
            // An error Result carries no ok value, so it can be handed back under the value type X
            // through the raw cast.
            return (Result<X, DSErr>) (Result) result;
        }

        return Result.ok(result.get().getValue());

    }

    /**
     * Works on a copy: only a present, ok entry is replaced, and its field must implement
     * ImmutableDataTransfer or a Panic is thrown. Missing or errored entries stay as they are, yet
     * the result still takes newDataSourceId, e.g. a DTO "a" lacking the type becomes an otherwise
     * equal DTO with the new id.
     */
    public <T, F extends Field<T>> DTO replaceFieldValue(String newDataSourceId, Class<F> type, Function<T, T> replacement) {
        Map<Class<? extends Field>, Result<? extends Field, DSErr>> copy = new HashMap<>(mAbstractions);

        if (copy.containsKey(type)) {
            if (copy.get(type).isOk()) {
                Field field = copy.get(type).get();
                if (!(field instanceof ImmutableDataTransfer)) {
                    throw new Panic("only supporting ImmutableDataTransfer, but got: " + field);
                }

                ImmutableDataTransfer i = (ImmutableDataTransfer) field;
                // The field returned by setValue is what gets stored, so the old field object is
                // never modified here.
                copy.put(type, Result.ok(i.setValue(replacement.apply((T) field.getValue()))));
            }
        }

        return new DTO(newDataSourceId, copy);
    }

    /**
     * Returns the same instance when the class is absent, avoiding a copy; otherwise the copy
     * keeps the current data source id.
     */
    public <T, F extends Field<T>> DTO removeField(Class<F> type) {
        if (!mAbstractions.containsKey(type)) {
            return this;
        }

        Map<Class<? extends Field>, Result<? extends Field, DSErr>> copy = new HashMap<>(mAbstractions);
        copy.remove(type);

        return new DTO(mDataSourceId, copy);
    }


    /**
     * Always builds a new DTO, even when none of the given classes were present; unknown classes
     * are ignored.
     */
    @SafeVarargs
    public final DTO removeField(Class<? extends Field<?>>... types) {
        Map<Class<? extends Field>, Result<? extends Field, DSErr>> copy = new HashMap<>(mAbstractions);


        for (Class<? extends Field<?>> t : types) {
            copy.remove(t);
        }

        return new DTO(mDataSourceId, copy);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DTO dto = (DTO) o;

        if (!mDataSourceId.equals(dto.mDataSourceId)) {
            return false;
        }
        return Collections.equals(mAbstractions, dto.mAbstractions);

    }

    @Override
    public int hashCode() {
        int result = mDataSourceId.hashCode();
        result = 31 * result + mAbstractions.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Lists entries as "SimpleName -> 'result', " with a trailing separator after the last
        // one; the data source id is not included.
        StringBuilder str = new StringBuilder();
        for (Map.Entry<Class<? extends Field>, Result<? extends Field, DSErr>> e : mAbstractions.entrySet()) {
            str.append(e.getKey().getSimpleName());
            str.append(" -> '");
            str.append(e.getValue());
            str.append("', ");
        }

        return str.toString();
    }
}
