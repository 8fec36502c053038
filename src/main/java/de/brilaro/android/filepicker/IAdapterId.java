package de.brilaro.android.filepicker;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * An adapter that tells the data source id of the item at a position.
 */
public interface IAdapterId {
    int getCount();

    Result<Id, DSErr> getId(int position);
}
