/*
 * Stores a date and an optional text per tag and id in one java.util.Properties object that every
 * synchronized method shares. Reads and writes touch only that object. Nothing reaches the disk
 * until commit writes the whole set, and the constructor is the only place the file is read.
 */
package de.brilaro.cewe.xtci.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Optional;

/**
 * Remembers, per resource tag and key account, the last change date of a reloadable resource
 * (sitemap, address layouts, key account logos) and optionally its content, so that a resource is
 * only fetched again when the order server reports a newer date. Kept in one properties file;
 * changes are written by {@link #commit()}.
 */
public class ReloadableResourcesCache {
    private static final Logger logger = LoggerFactory.getLogger(ReloadableResourcesCache.class);

    private final File file;
    private final Properties entries = new Properties();

    public ReloadableResourcesCache(File file) {
        this.file = file;
        // A null or missing file starts the cache empty; an unreadable file is logged and any
        // partly loaded entries are dropped.
        if (file != null && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                entries.load(in);
            } catch (IOException e) {
                logger.warn("could not read reloadable resource cache {}", file, e);
                entries.clear();
            }
        }
    }

    /**
     * Builds flat keys of the form tag.id.part, for example SITEMAP.3.date, so each tag and id
     * pair owns one date entry and one value entry.
     */
    private static String key(String tag, int id, String part) {
        return tag + "." + id + "." + part;
    }

    /**
     * The change date stored for the tag and key account, or null if there is none.
     */
    public synchronized Date getLastChangeDateFromCache(String tag, int id) {
        String v = entries.getProperty(key(tag, id, "date"));
        // Dates are stored as epoch milliseconds; stored text that is not a number makes parseLong
        // throw NumberFormatException.
        return v == null ? null : new Date(Long.parseLong(v));
    }

    /**
     * The content stored for the tag and key account, if any.
     */
    public synchronized Optional<String> getValueFromCache(String tag, int id) {
        String v = entries.getProperty(key(tag, id, "value"));
        return v == null ? Optional.<String>none() : Optional.some(v);
    }

    /**
     * Stores the date (null removes it) and the content (none removes it).
     */
    public synchronized void putLastChangeDateAndValueInCache(String tag, Date date, int id, Optional<String> value) {
        // The two parts are updated independently, so a date with none keeps the date and removes
        // the value.
        if (date == null) {
            entries.remove(key(tag, id, "date"));
        } else {
            entries.setProperty(key(tag, id, "date"), Long.toString(date.getTime()));
        }
        if (value == null || !value.isPresent()) {
            entries.remove(key(tag, id, "value"));
        } else {
            entries.setProperty(key(tag, id, "value"), value.get(null));
        }
    }

    /**
     * The folder for cached resource files (next to the cache file).
     */
    public File getDirectory() {
        return file.getAbsoluteFile().getParentFile();
    }

    public synchronized void resetCache() {
        entries.clear();
        // Empties the memory and deletes the file; a failed delete is only logged.
        if (file != null && file.exists() && !file.delete()) {
            logger.warn("could not delete reloadable resource cache {}", file);
        }
    }

    /**
     * Writes the cache through a temporary file that then replaces the old one.
     */
    public synchronized void commit() throws IOException {
        // The temporary file sits next to the target as name.tmp, so the rename stays within one
        // folder.
        File tmp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            entries.store(out, null);
        }
        // renameTo does not replace an existing file on every platform, so the old file is deleted
        // first. If either step fails, an IOException is raised and the in-memory entries stay as
        // they are.
        if (file.exists() && !file.delete()) {
            throw new IOException("could not replace " + file);
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("could not rename " + tmp + " to " + file);
        }
    }
}
