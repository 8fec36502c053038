/*
 * Static helpers for fsck. One collects the non-empty, non-hidden files under the packs directory.
 * The other rebuilds a hash from where a fan-out file sits.
 */
package com.brilaro.wiz.fsck;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Options;

import io.Base16;
import io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class Util {
    static List<File> getPackFiles(File baseDir) {
        List<File> packFiles = new ArrayList<>();
        for (File f : Files.listRecursive(new File(baseDir, "packs"))) {
            // only non-empty files whose name doesn't start with a dot
            if (f.isFile() && f.length() > 0 && !f.getName().startsWith(".")) {
                packFiles.add(f);
            }
        }
        return packFiles;
    }

    static Hash getHashFromFanOutFile(Options options,File fanOutFile){
        String parentPath = fanOutFile.getParent();
        String name=fanOutFile.getName();
        // The hex text is the parent directory's last two characters followed by the file name.
        // For example, parent "ab" and name "cd12" decode "abcd12".
        return new Hash(Base16.decode(parentPath.substring(parentPath.length()-2)+name));
    }
}
