/*
 * A writeable volume kept in a local folder of pack files.
 */
package com.brilaro.wiz.pack;

import java.io.File;
import java.util.List;

public interface VolumeLocal extends VolumeWriteable {
    File getFolder();

    List<File> getPacks();

    void notifyChanges(List<File> packs);
}
