/*
 * Mirrors an IFileSelection into this file list through a listener registered in the constructor.
 * Selected containers are appended, deselected ones are removed, a deselect-all clears every item,
 * and each change is followed by a list-changed dispatch. Prediction events are ignored.
 */
package de.brilaro.android.fileselection;

import de.brilaro.android.filelist.FileList;
import de.brilaro.android.filelist.IFileList;
import de.brilaro.android.filepicker.DTOContainer;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

public class FileSelectionList extends FileList implements IFileList {

    public FileSelectionList(IFileSelection fileSelection) {
        fileSelection.registerListener(new IFileSelection.FileSelectionListener() {
            @Override
            public void onFilesSelected(IFileSelection file, List<DTOContainer> safeMetaList) {
                for (DTOContainer meta : safeMetaList) {
                    mItems.add(meta);
                }
                dispatchOnListChanged();
            }

            @Override
            public void onFilesDeselected(IFileSelection file, List<DTOContainer> safeMetaList) {
                List<DTOContainer> wrapList = new ArrayList<>();
                for (DTOContainer meta : safeMetaList) {
                    wrapList.add(meta);
                }
                // removeAll matches containers by equals, so each deselected container must be
                // equal to the one added on selection.
                mItems.removeAll(wrapList);
                dispatchOnListChanged();
            }

            @Override
            public void onAllFilesDeselected(IFileSelection selection, List<Id> safeFolderIdList) {
                // The id list is not needed, because deselect-all empties the selection
                // completely.
                mItems.clear();
                dispatchOnListChanged();
            }

            @Override
            public void onPredictionChanged(IFileSelection selection) {
                // ignore
            }
        });
    }
}
