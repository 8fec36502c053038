package de.brilaro.projectmanager;

import std.Optional;
import std.datasource.DTOFactory;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Path;

/**
 * Reads one index field of a project (none if the project does not have it).
 */
public interface Scraper<T extends Field<?>> extends ProjectProcessor<Optional<T>> {

    /**
     * Writes and reads the field in the workspace index.
     */
    DTOFactory.DTOJSONSerializer<T> getSerializer();

    /**
     * The file the field is read from.
     */
    Path getPath();

    /**
     * Changes whenever the way the field is read changes, so that index entries are rebuilt.
     */
    String getVersion();
}
