/*
 * Builds DTOs by collecting field values keyed by their Field class, either from nothing under a
 * data source id or starting from the fields of an existing DTO.
 */
package std.datasource;

import java.util.HashMap;
import java.util.Map;

import std.Result;
import std.datasource.abstractions.dao.Field;

/**
 * Collects the fields of one entry; {@link #create()} makes the immutable DTO. A later put of the
 * same field class replaces the earlier one.
 */
public final class DTOBuilder {
    private final String mDataSourceId;
    /**
     * Values are kept wrapped in Result so that a DTO's internal entries can be copied in
     * unchanged; put always stores an ok result.
     */
    private Map<Class<? extends Field>, Result<? extends Field, DSErr>> mFields = new HashMap<>();

    private DTOBuilder(String dataSourceId) {
        mDataSourceId = dataSourceId;
    }

    public static DTOBuilder define(String dataSourceId) {
        return new DTOBuilder(dataSourceId);
    }

    /**
     * Starts with all fields of the given DTO, under its data source id.
     */
    public static DTOBuilder define(DTO dto) {
        DTOBuilder b = new DTOBuilder(dto.getDataSourceId());
        // The entries are copied into the builder's own map, so later puts leave the source DTO
        // untouched.
        b.mFields.putAll(dto.getInternalFields());
        return b;
    }

    public DTOBuilder put(Class<? extends Field> type, Field field) {
        mFields.put(type, Result.ok(field));
        return this;
    }

    /**
     * Each created DTO gets its own map, so the builder may be used on afterwards.
     */
    public DTO create() {
        return new DTO(mDataSourceId, new HashMap<>(mFields));
    }
}
