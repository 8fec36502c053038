/*
 * Loads address form definitions (field definitions, per-country overrides, layout chains and
 * country states) from XML files under a data-source base path, and caches parsed layouts per
 * name, country and partner. Layout files form a chain: each one names the next through a
 * reference, and any file without one falls back to the default file, which ends the chain.
 * `Cache` owns a directory that `streamZIPToDisk` replaces from a ZIP stream and stamps with a
 * timestamp. Every read method on `Cache` first waits on `mLoaded`, which is signalled once a
 * stored timestamp is found at construction or once a ZIP has been fully written.
 */
package de.brilaro.cewe.resources.address_layouts;

import de.brilaro.cewe.resources.address_layouts.xml.Country;
import de.brilaro.cewe.resources.address_layouts.xml.Country.Countries;
import de.brilaro.cewe.resources.address_layouts.xml.CountryStates;
import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.address_layouts.xml.Field.Fields;
import de.brilaro.cewe.resources.address_layouts.xml.Layout;
import de.brilaro.cewe.resources.address_layouts.xml.Layouts;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.io.UtilIO;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import std.Lang;
import std.Result;
import std.annotations.NotInMain;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class AddressLayout {

    protected static final String LAYOUTS_PREFIX = "address-layouts-";
    protected static final String DEFAULT_LAYOUTS_FILE = "address-layouts-default.xml";
    /**
     * Read by `readCountries` and unmarshalled as `Countries`, whose entries override field
     * definitions and redefine layout rows.
     */
    protected static final String COUNTRIES_FILE = "address-layouts-INT.xml";
    /**
     * Read only by `readStates`, as the per-country list of states.
     */
    protected static final String COUNTRIES = "registration-countries.xml";
    protected static final String FIELD_DEFINITIONS_FILE = "field-definitions.xml";

    /**
     * Field definitions are reread on every call, and each field is overridden by the entry for
     * `countryCode` in `COUNTRIES_FILE`.
     */
    public static Fields readFields(DSHandle ds, Id basePath, @NotNull String countryCode, @Nullable int partner) throws IOException, InterruptedException {
        // Read field definitions
        Fields fields = readFields(ds, basePath);
        // Checks for interruption between a read and the use of its result, so a cancelled caller
        // stops before doing more I/O.
        Interrupt.check();

        if (fields == null)
            throw new FileNotFoundException("fields definitions file not found");

        // Read registration countries file
        Countries countries = readCountries(ds, basePath);
        Interrupt.check();

        if (countries == null)
            throw new FileNotFoundException("country defs file not found");

        Country country = countries.getCountry(countryCode);

        // Replace field definitions by those set in the countries file
        for (Field f : fields.getFields()) {
            // Every field gets the same country entry, whatever it is, so per-country values
            // replace the generic definitions in place on the returned object.
            f.overrideWith(country);
        }

        return fields;
    }

    @NotInMain
    public static Layout readLayout(DSHandle ds, Id basePath, @NotNull String layout, @NotNull String countryCode, @Nullable int partner) throws IOException, InterruptedException {
        // Read field definitions
        Fields fields = readFields(ds, basePath);
        Interrupt.check();

        if (fields == null)
            throw new FileNotFoundException("fields definitions file not found");

        // Read registration countries file
        Countries countries = readCountries(ds, basePath);
        Interrupt.check();

        if (countries == null)
            throw new FileNotFoundException("country defs file not found");

        // This is the actual layout definition set
        Layouts[] usedLayouts = null;

        // Read partner layouts
        if (partner != 0) {
            // Fallback order is partner file, then country file, then default file. For example,
            // partner 42 and country "DE" try "address-layouts-42.xml", then
            // "address-layouts-DE.xml", then "address-layouts-default.xml". A partner of 0 means
            // no partner file is tried.
            usedLayouts = readLayouts(ds, basePath, String.format("%s%d.xml", LAYOUTS_PREFIX, partner));
            Interrupt.check();
        }

        // Read country layouts
        if (usedLayouts == null) {
            usedLayouts = readLayouts(ds, basePath, String.format("%s%s.xml", LAYOUTS_PREFIX, countryCode));
            Interrupt.check();
        }
        if (usedLayouts == null) // Read default layouts
            usedLayouts = readLayouts(ds, basePath, DEFAULT_LAYOUTS_FILE);

        // `readLayouts` returns null only when the first file of a chain is missing, so this is
        // reached only if even the default file is absent.
        if (usedLayouts == null)
            throw new IOException("absolutely no layouts found (spec nor default)!");

        // The whole chain is passed along with its first element, which is the file that was asked
        // for, so the lookup can reach layouts defined further down the chain.
        Layout l = usedLayouts[0].getLayout(layout, usedLayouts);
        if (l == null)
            throw new FileNotFoundException(String.format("Layout '%s' not found", layout));

        // Rows are rebuilt from the field definitions and the country entry, so the returned
        // layout is specific to `countryCode`.
        l.redefineRows(fields, countries.getCountry(countryCode));
        Interrupt.check();

        return l;
    }

    /**
     * Returns the chain in order, starting with `layoutsFile`, or null if that first file does not
     * exist. If a later file in the chain is missing, the loop stops and the files read so far are
     * returned.
     */
    public static Layouts[] readLayouts(DSHandle ds, Id basePath, String layoutsFile) throws IOException, InterruptedException {
        // As the layout definitions feature includes, there might be more than
        // one layout files parsed
        ArrayList<Layouts> layoutList = new ArrayList<Layouts>();

        try {
            while (true) {
                // Each pass rebuilds the child id, because `layoutsFile` is reassigned at the end
                // of the loop to the next file in the chain.
                Id layoutId = Id.createChild(basePath, layoutsFile);

                // ##### check that the file exists ######
                Result<?, DSErr> res = DS.get(ds, layoutId);
                if (res.hasErr()) {
                    if (Lang.matchTrace(res.getErr(),
                            Lang.unmatched(__ -> false),
                            Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound,__ -> true)
                    )) {
                        // A missing file ends the chain quietly. Any other data-source error
                        // becomes an IOException, which the catch below wraps once more.
                        break;
                    } else {
                        throw new IOException(res.getErr().asException());
                    }
                }

                // ##### read the file
                Layouts layouts =
                        DS.read(ds, layoutId, is -> {
                            final Layouts l = new Layouts();
                            try {
                                l.readFromSteam(is);
                                return Result.ok(l);
                            } catch (Exception e) {
                                return Result.err(DSErr.auto(e));
                            }
                        }).assertOk().get();



                // check if there is a reference to another layout file set, if so switch the "array set" and repeat
                layoutList.add(layouts);

                // set spec
                layouts.setSpec(Layouts.specFromFilename(layoutsFile));

                // An explicit reference wins. Otherwise every non-default file is treated as
                // referencing the default file. The default file itself ends the loop, so a chain
                // without references is at most two files long.
                if (layouts.getReference() != null) {
                    layoutsFile = layouts.getReferencedLayoutFile();
                } else if (!layoutsFile.equals(DEFAULT_LAYOUTS_FILE)) {
                    // Suppose any layouts.xml file is a reference to the default layout
                    layouts.setReference(Layouts.specFromFilename(DEFAULT_LAYOUTS_FILE));
                    layoutsFile = DEFAULT_LAYOUTS_FILE;
                } else // we are done here
                    break;

            }
        } catch (Throwable t) {
            // All failures, including parse errors returned through `assertOk`, land here. The
            // interrupt check runs first, and an interrupt found anywhere in the cause chain
            // becomes an InterruptedException, so callers can tell cancellation apart from I/O
            // trouble.
            Interrupt.check();

            if (Interrupt.traceContainsInterrupt(t)) {
                throw new InterruptedException();
            }

            throw new IOException(t);
        }

        if (layoutList.isEmpty())
            return null;

        return layoutList.toArray(new Layouts[layoutList.size()]);
    }

    /**
     * Parses the whole file on every call, with no caching. It uses the same read, unmarshal and
     * error-translation pattern as `readFields` and `readStates`.
     */
    public static Countries readCountries(DSHandle ds, Id basePath) throws IOException, InterruptedException {
        try {
            Id countriesId = Id.createChild(basePath, COUNTRIES_FILE);
            return DS.read(ds, countriesId, is -> {
                try {
                    return Result.ok(
                            new XMLUnmarshaller().unmarshal(XMLHelper.load(is).getDocumentElement(), Countries.class)
                    );
                } catch (Exception e) {
                    // Parse failures become a data-source error, so `assertOk` throws and the
                    // catch below turns it into an IOException.
                    return Result.err(DSErr.auto(e));
                }
            }).assertOk().get();
        } catch (Throwable t) {
            Interrupt.check();

            if (Interrupt.traceContainsInterrupt(t)) {
                throw new InterruptedException();
            }

            throw new IOException(t);
        }
    }

    public static Fields readFields(DSHandle ds, Id basePath) throws IOException, InterruptedException {
        try {
            Id fieldsId = Id.createChild(basePath, FIELD_DEFINITIONS_FILE);
            return DS.read(ds, fieldsId, is -> {
                try {
                    return Result.ok(
                            new XMLUnmarshaller().unmarshal(XMLHelper.load(is).getDocumentElement(), Fields.class)
                    );
                } catch (Exception e) {
                    return Result.err(DSErr.auto(e));
                }
            }).assertOk().get();
        } catch (Throwable t) {
            Interrupt.check();

            if (Interrupt.traceContainsInterrupt(t)) {
                throw new InterruptedException();
            }

            throw new IOException(t);
        }
    }

    /**
     * Reads `COUNTRIES`, not `COUNTRIES_FILE`, and unmarshals it into the separate `CountryStates`
     * model.
     */
    public static CountryStates.Countries readStates(DSHandle ds, Id basePath) throws IOException, InterruptedException {
        try {
            Id countriesId = Id.createChild(basePath, COUNTRIES);
            return DS.read(ds, countriesId, is -> {
                try {
                    return Result.ok(
                            new XMLUnmarshaller().unmarshal(XMLHelper.load(is).getDocumentElement(), CountryStates.Countries.class)
                    );
                } catch (Exception e) {
                    return Result.err(DSErr.auto(e));
                }
            }).assertOk().get();
        } catch (Throwable t) {
            Interrupt.check();

            if (Interrupt.traceContainsInterrupt(t)) {
                throw new InterruptedException();
            }

            throw new IOException(t);
        }
    }

    /**
     * Lock order inside `streamZIPToDisk` is `entries` and then `basepath`. Timestamp I/O also
     * locks `basepath`, so file writes and timestamp reads on the directory do not overlap.
     */
    public static class Cache {
        DataSource datasource;
        Id basepath;
        /**
         * Sorted by `Entry.compareTo`, so `floor` can find an exact key. Layouts inside are loaded
         * lazily and dropped whenever the directory is replaced or reset.
         */
        TreeSet<Entry> entries = new TreeSet<>();
        /**
         * Holds -1 if reading the stored timestamp failed, 0 after `reset`, and otherwise the
         * stored or newly written timestamp.
         */
        ConditionalValue<Long> mTimestamp = new ConditionalValue<>();
        /**
         * Signalled only after a successful timestamp read or a complete ZIP import. Until then
         * every read method blocks in `awaitLoaded`.
         */
        SimpleCondition mLoaded = new SimpleCondition();

        // background thread that loads the on-disk timestamp
        Thread mLoaderThread;

        /**
         * Cache key plus lazily filled layout. Only the three key fields take part in ordering,
         * and `layout` is ignored.
         */
        protected static class Entry implements Comparable<Entry> {
            String layout_name;
            String isocode;
            int partner;
            Layout layout;

            public Entry(String name, String isocode, int partner) {
                layout_name = name;
                this.isocode = isocode;
                this.partner = partner;
            }

            public Layout getLayout() {
                return layout;
            }

            public void setLayout(Layout layout) {
                this.layout = layout;
            }

            @Override
            public int compareTo(@NotNull Entry o) {
                // Orders by layout name, then ISO code, then partner. For example, ("main","AT",0)
                // sorts before ("main","DE",0), which sorts before ("main","DE",5).
                int z = layout_name.compareTo(o.layout_name);
                if (z != 0)
                    return z;

                z = isocode.compareTo(o.isocode);
                if (z != 0)
                    return z;

                z = partner - o.partner;
                if (z != 0)
                    return z;

                return 0;
            }
        }

        public Cache(DataSource ds, Id basepath) {
            this.datasource = ds;
            this.basepath = basepath;

            // The constructor returns only after the forked loader has begun running.
            SimpleCondition c = new SimpleCondition();
            mLoaderThread = Forked.fork(() -> {
                c.signal();
                try {
                    // A failed read sets -1 and leaves `mLoaded` unsignalled. This covers a
                    // missing file, which comes through as FileNotFoundException. Readers then
                    // wait until `streamZIPToDisk` completes.
                    long onDiskTimestamp = readTimestamp();
                    mTimestamp.set(onDiskTimestamp);
                    mLoaded.signal();

                } catch (Exception e) {
                    // not available
                    mTimestamp.set(-1L);
                }
            });

            // wait until the forked thread has started
            try {
                c.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and construction finishes without waiting
                // further.
                Thread.currentThread().interrupt();
            }
        }

        protected Id getTimestampId() {
            return Id.createChild(basepath, "timestamp");
        }

        /**
         * Writes the timestamp as an 8-byte big-endian long through `DataOutputStream`, inside the
         * caller's transaction. The interrupt check in `finally` runs whether or not the write
         * succeeded.
         */
        protected synchronized void writeTimestamp(DataSourceTransaction trans, long timestamp) throws IOException, InterruptedException {
            synchronized (basepath) {
                try {
                    DS.write(trans, getTimestampId(), os -> {
                        DataOutputStream dos = new DataOutputStream(os);
                        dos.writeLong(timestamp);
                        return Result.none();
                    }).assertOk();
                } catch (Throwable throwable) {
                    throw new IOException(throwable);
                }finally {
                    Interrupt.check();
                }
            }
        }

        protected synchronized long readTimestamp() throws IOException, InterruptedException {
            // -1 until it has been read
            AtomicLong timestamp = new AtomicLong(-1);
            synchronized (basepath) {
                try {
                    DS.read(datasource, getTimestampId(), it -> {
                        DataInputStream dis = new DataInputStream(it);
                        timestamp.set(dis.readLong());
                        return Result.none();
                    }).assertOk();
                } catch (Throwable throwable) {
                    if (Lang.matchTrace(throwable,
                            Lang.unmatched(__ -> false),
                            Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, __ -> true))) {
                        // A missing timestamp file is reported as FileNotFoundException. The
                        // loader thread catches it as an ordinary exception and records -1.
                        throw new FileNotFoundException();
                    } else {
                        throw new IOException(throwable);
                    }
                }finally {
                    Interrupt.check();
                }
            }
            return timestamp.get();
        }

        protected void setOnDiskTimestamp(DataSourceTransaction trans, long timestamp) throws IOException, InterruptedException {
            // Holding the `mTimestamp` lock ties the stored write and the in-memory update
            // together for other code that locks it. If the write fails, the in-memory value is
            // left as it was.
            synchronized (mTimestamp) {
                writeTimestamp(trans, timestamp);
                mTimestamp.set(timestamp);
            }
        }

        public boolean isValid() {
            try {
                // Only a positive timestamp counts as valid, so the -1 failure marker and the 0
                // set by `reset` both read as invalid.
                return mTimestamp.get() > 0;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return false;
        }

        public long getOnDiskTimestamp() throws InterruptedException {
            return mTimestamp.get();
        }

        public void awaitLoaded() throws InterruptedException {
            mLoaded.await();
        }

        public void streamZIPToDisk(InputStream is, long timestamp) throws IOException, InterruptedException {
            // stop the loader thread, so that it does not interfere with removing and rewriting the files
            Interrupt.killThread(mLoaderThread);

            synchronized (entries) {
                // Cached layouts come from the old files, so they are dropped before anything is
                // rewritten.
                entries.clear();

                synchronized (basepath) {
                    // recreate it, we thus always get a fresh dir list
                    try {
                        DS.executeTransaction(datasource, DataSource.IsolationLevel.Default, trans -> {
                            try {
                                // Readers are blocked again before the old files are deleted. If
                                // the transaction fails, `mLoaded` stays reset and readers keep
                                // waiting until a later import succeeds.
                                mLoaded.reset();
                                mTimestamp.reset();
                                DS.delete(trans, basepath).assertOk();
                                ZipInputStream zis = new ZipInputStream(is);
                                ZipEntry ze;
                                // `getNextEntry` moves to the next entry, and `transfer` below
                                // then reads the current entry only up to its end.
                                while ((ze = zis.getNextEntry()) != null) {
                                    if (ze.isDirectory()) {
                                        continue;
                                    }
                                    try {
                                        // Names with a ".." segment are rejected, so no entry can
                                        // be written outside `basepath`. For example, "a/../b" and
                                        // "..\\x" are rejected, but "a..b" is allowed. One bad
                                        // entry fails the whole transaction.
                                        if (hasParentSegment(ze.getName())) {
                                            throw new IOException("invalid zip entry name: " + ze.getName());
                                        }
                                        Path zentry = Path.parse(ze.getName()).asNullable();

                                        Id target = Id.createChild(basepath.toPath().concate(zentry).toId("cw"));
                                        DS.write(trans, target, os -> {
                                            try {
                                                UtilIO.transfer(zis, os);
                                            } catch (Exception e) {
                                                return Result.err(DSErr.auto(e));
                                            }
                                            return Result.none();
                                        }).assertOk();
                                    } catch (Throwable throwable) {
                                        return Result.err(DSErr.auto(throwable));
                                    }
                                }
                                // The timestamp is written last, within the same transaction, and
                                // only then are readers released. Timestamp and files are
                                // therefore written together.
                                setOnDiskTimestamp(trans, timestamp);
                                mLoaded.signal();
                            } catch (Throwable throwable) {
                                return Result.err(DSErr.auto(throwable));
                            }
                            return Result.none();
                        }).assertOk();
                    } catch (Throwable throwable) {
                        // The import error is checked for an interrupt in its cause chain, which
                        // becomes InterruptedException. Anything else becomes IOException.
                        if (Interrupt.traceContainsInterrupt(throwable)) {
                            throw new InterruptedException();
                        } else {
                            throw new IOException(throwable);
                        }
                    }
                }
            }

        }

        private static boolean hasParentSegment(String name) {
            // Splits on both forward slash and backslash, so either separator style is checked.
            for (String segment : name.split("[/\\\\]")) {
                if (segment.equals("..")) {
                    return true;
                }
            }
            return false;
        }

        public void reset() {
            try {
                Interrupt.killThread(mLoaderThread);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mLoaded.reset();
            // Setting 0 rather than -1 still makes `isValid` return false. `mLoaded` stays reset,
            // so readers block until the next ZIP import.
            mTimestamp.set(0L);
            synchronized (basepath) {
                // The delete result is not checked, so a failed delete goes unreported.
                DS.delete(datasource, basepath);
            }
            synchronized (entries) {
                entries.clear();
            }
        }

        public Fields loadFields(String countryCode, @Nullable int partnerId) throws IOException, InterruptedException {
            awaitLoaded();
            // Field definitions are not cached. Each call rereads and reparses them from the data
            // source.
            return readFields(datasource, basepath, countryCode, partnerId);
        }

        public Layout getLayout(String name, String isocode, @Nullable int partnerId) throws IOException, InterruptedException {
            awaitLoaded();
            Entry tmpEntry = new Entry(name, isocode, partnerId);
            Entry entry;
            synchronized (entries) {
                // `floor` returns the greatest entry not above the key, so only an equal
                // comparison means the key is already cached. Otherwise the new entry is inserted
                // as a placeholder.
                entry = entries.floor(tmpEntry);

                if (entry == null || entry.compareTo(tmpEntry) != 0) {
                    entry = tmpEntry;
                    entries.add(entry);
                }
            }

            // Locking the entry rather than `entries` lets different keys load in parallel, while
            // concurrent callers for the same key wait for a single read. If `readLayout` throws,
            // `layout` stays null and the next call tries again.
            synchronized (entry) {
                if (entry.layout == null) {
                    entry.layout = readLayout(datasource, basepath, name, isocode, partnerId);
                }

                return entry.layout;
            }

        }

        public List<CountryStates.State> getStates(String isoCode) throws IOException, InterruptedException {
            awaitLoaded();
            // The states file is parsed again on every call, and the states for `isoCode` come
            // from that fresh copy.
            CountryStates.Countries countries = readStates(datasource, basepath);
            return countries.getStates(isoCode);
        }

    }

}
