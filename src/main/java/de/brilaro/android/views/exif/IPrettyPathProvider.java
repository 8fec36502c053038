package de.brilaro.android.views.exif;

import std.datasource.abstractions.dao.Id;

/**
 * Gives a human readable path of a data source item.
 */
public interface IPrettyPathProvider {
    String getPrettyPath(Id id);
}
