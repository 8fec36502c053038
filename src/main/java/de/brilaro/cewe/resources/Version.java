package de.brilaro.cewe.resources;

/**
 * Static description of the bundled resource database. All five values must be changed together
 * whenever the database file is replaced.
 */
public class Version {

    /**
     * The zip name is the MD5 value followed by ".zip", so it changes whenever the hash changes.
     */
    private static final String ZIP_FILENAME         = "c325f2188497401a5f2c9b399c98508f.zip";
    private static final String HASHMD5              = "c325f2188497401a5f2c9b399c98508f";
    private static final String FILENAME             = "cwresources.h2.db";
    private static final long   SIZE                 = 1291535;
    /**
     * The compressed size is smaller than SIZE and refers to the zip, not the database file.
     */
    private static final long   COMPRESSEDSIZE       = 857618;

    /**
     * Only static accessors are provided, so the class is never instantiated.
     */
    private Version() {
    }

    
    /**
     * Returns the filename of the zipped h2-database
     */
    public static String getZipFilename() {
        return ZIP_FILENAME;
    }

    /**
     * Returns the md5 hash of the h2-database
     */
    public static String getDatabaseMD5() {
        return HASHMD5;
    }

    /**
     * Returns the filename of the h2-database
     */
    public static String getDatabaseFilename() {
        return FILENAME;
    }

    /**
     * Returns the size of the h2-database file
     */
    public static long getDatabaseSize() {
        return SIZE;
    }

    /**
     * Returns the size of the zipped h2-database file
     */
    public static long getDatabaseCompressedSize() {
        return COMPRESSEDSIZE;
    }
}
