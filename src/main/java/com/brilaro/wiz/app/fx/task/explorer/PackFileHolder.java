/*
 * Finds a pack file under the repository folder from its id and opens it once, during
 * construction. It reads the node count, compares the id with the hash of the pack's entries, and
 * keeps the result as a status text for display.
 */
package com.brilaro.wiz.app.fx.task.explorer;

import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.remote.WizPackFile;

import java.io.File;
import java.io.IOException;

import org.slf4j.LoggerFactory;

public class PackFileHolder {

    private final Wiz wiz;
    private final WizPackFile pack;
    private File file;
    private long nodeCount;
    private String status;

    public PackFileHolder(Wiz wiz, WizPackFile pack) {
        this.wiz = wiz;
        this.pack = pack;
        // The first two id characters name a subfolder and the rest name the file, so id "ab12…"
        // maps to packs/ab/12….
        file = new File(wiz.getFolder(), "packs/" + pack.getId().substring(0, 2) + "/" + pack.getId().substring(2));
        try {
            PackFileReader reader = PackFileReader.open(wiz.getOptions(), file);
            try {
                nodeCount = reader.getCount();
                // The status is "Ok" only when the id equals the string form of the entries hash.
                if (!pack.getId().equals(reader.getEntriesHash().toString())) {
                    status = "pack checksum mismatch";
                } else {
                    status = "Ok";
                }

            } finally {
                // Closing in finally releases the reader even when the count or the hash
                // comparison throws.
                reader.close();
            }
        } catch (IOException e) {
            // On an I/O failure nodeCount keeps its default of 0, and the status "damaged" marks
            // it.
            status = "damaged";
            LoggerFactory.getLogger(getClass()).error("failed to parse pack ", e);
        }
    }

    public WizPackFile getPack() {
        return pack;
    }

    public File getFile() {
        return file;
    }

    public long getNodeCount() {
        return nodeCount;
    }

    public String getStatus() {
        return status;
    }
}
