/*
 * Describes one item queued for transfer: whether it belongs to a project or to CMP, its Id, name
 * and size, and an optional CMP photo that already exists for it. The only logic is toString,
 * which joins these values into one log-friendly line.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.cmp2.photos.CMPPhoto;

import std.Optional;
import std.datasource.abstractions.dao.Id;

public class DataToTransfer {
    private final DataType mDataType;
    private final long mSize;
    private final Id mId;
    private final String mName;
    /**
     * When present, toString adds the CMP media id after an arrow, for example "a.jpg@p/1
     * [PROJECT] 2048 -> CMP-Media: 7".
     */
    private final Optional<CMPPhoto> mCMPExisting;

    DataToTransfer(DataType type, Id id, String name, long size, Optional<CMPPhoto> cmpPhoto) {
        mDataType = type;
        mSize = size;
        mId = id;
        mName = name;
        mCMPExisting = cmpPhoto;
    }


    public String getName() {
        return mName;
    }

    DataType getDataType() {
        return mDataType;
    }

    long getSize() {
        return mSize;
    }

    Id getId() {
        return mId;
    }

    public Optional<CMPPhoto> getCMPExisting() {
        return mCMPExisting;
    }

    @Override
    public String toString() {
        // The Id segments are joined with "/", so segments p and 1 print as p/1.
        String value = mName + "@" + mId.join("/") + " [" + mDataType + "] " + mSize;
        if (mCMPExisting.isPresent()) {
            value += " -> CMP-Media: " + mCMPExisting.get().getId();
        }
        return value;
    }

    public enum DataType {
        PROJECT,
        CMP
    }
}
