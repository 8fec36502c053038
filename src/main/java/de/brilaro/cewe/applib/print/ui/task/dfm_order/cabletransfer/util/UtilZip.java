/*
 * Reads one entry of a zip file into a stream, or replaces one entry's content by rebuilding the
 * archive in a temporary sibling file. The rebuild copies every entry in order and swaps in the
 * new data for the matching name. Only after a complete copy does it delete the original and
 * rename the temporary file over it.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.util;

import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.io.UtilIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class UtilZip {

    /**
     * Stops at the first entry whose name matches exactly and returns UtilIO.transfer's result. No
     * match throws FileNotFoundException carrying the name.
     */
    public static long unzipContentToStream(File zipFile, String filename, OutputStream os) throws IOException {
        try (ZipInputStream iStream = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = iStream.getNextEntry()) != null) {
                if (entry.getName().equals(filename)) {
                    return (UtilIO.transfer(iStream, os));
                }
            }
            throw new FileNotFoundException(filename);
        }
    }

    public static void zipContentFromStream(File zipFile, String filename, InputStream iStream) throws IOException, InterruptedException {
        // The temporary file is the original path plus "__tmp__".
        File tempZipFile = new File(zipFile.toString() + "__tmp__");
        tempZipFile.createNewFile();

        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tempZipFile))) {

            try (ZipInputStream inputZis = new ZipInputStream(new FileInputStream(zipFile))) {
                Interrupt.check();

                ZipEntry entry;
                while ((entry = inputZis.getNextEntry()) != null) {
                    try {
                        // The replaced entry gets a fresh ZipEntry with only the name, so the old
                        // size and CRC, which would not match the new data, are not carried over.
                        // Other entries keep their metadata, and a name absent from the archive is
                        // never added.
                        ZipEntry newEntry = entry.getName().equals(filename) ? new ZipEntry(entry.getName()) : new ZipEntry(entry);
                        zos.putNextEntry(newEntry);
                        if (entry.getName().equals(filename)) {
                            UtilIO.transfer(iStream, zos);
                        } else {
                            UtilIO.transfer(inputZis, zos);
                        }
                    }
                    finally {
                        zos.closeEntry();
                    }
                    Interrupt.check();
                }
            }
        } catch (IOException | InterruptedException e) {
        // On any failure the temporary file is removed and the original zip is left as it was.
        tempZipFile.delete();
        throw e;
    }

        zipFile.delete();
        tempZipFile.renameTo(zipFile);
    }

}
