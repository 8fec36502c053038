/*
 * Shares loaded layout collections between callers by reference counting. LoadedLayouts hands out
 * one Layouts per collection. It reuses a live Layouts while its count is above zero, or returns a
 * user-registered ILayouts in its place, and builds a LayoutsAggregate when several collections
 * are requested. Each Layouts reads its layout metadata on a background thread and parses
 * templates on demand, and callers block until the metadata read has finished. Each non-null
 * result carries one reference that the caller must release. When a Layouts count reaches zero it
 * leaves the LoadedLayouts list, and a LayoutsDelegate lets drop or finalization give back one
 * reference.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.layout.LayoutMeta;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.core.log.Log;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import std.Err;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

/**
 * Reference counted layout collections.
 * <p>
 * No re-try on IO errors.
 */
public class LayoutRefs {

    public interface ILayouts {
        LayoutMeta[] getMetas() throws InterruptedException;

        Template getTemplate(String id) throws Exception;

        Exception getError() throws InterruptedException;

        void addRef();

        void release();
    }

    static class Layouts implements ILayouts {
        interface onCountZero {
            void onCountZero(Layouts layout);
        }

        /**
         * Starts at zero, so the creator must call addRef. Once the count falls back to zero,
         * tryRef refuses the instance, so a released Layouts is not handed out again.
         */
        AtomicInteger refCount = new AtomicInteger();
        DataSource resources;
        AtomicBoolean loaded = new AtomicBoolean();
        /**
         * Null until the background read finishes, and it stays null if the read failed; in that
         * case error holds the cause.
         */
        LayoutMeta[] layoutMetas;
        String layoutCollection;
        onCountZero onCountZero;
        /**
         * Keys are the layout ids listed in the metadata, each mapped to null until getTemplate
         * parses it; an id that is not a key is unknown to this collection.
         */
        TreeMap<String, Template> cache = new TreeMap<>();
        Exception error;

        public Layouts(DataSource resources, String layoutCollection, onCountZero onCountZero) {
            this.layoutCollection = layoutCollection;
            this.onCountZero = onCountZero;
            this.resources = resources;
            // Loading starts in the constructor, so a getter called right afterwards blocks on
            // loaded rather than seeing partial data.
            load();
        }

        private void load() {
            new Thread(() -> {
                final Id id;
                // A null collection means the default set under cw/cw; a named collection is read
                // from cw/layoutCollections/elements/<name>.
                if (layoutCollection == null) {
                    id = Id.create("cw", "cw", "layout_metas.lm");
                } else {
                    id = Id.create("cw", "layoutCollections", "elements", layoutCollection, "layoutMetas.lm");
                }

                Result<LayoutMeta[], DSErr> layoutMetasRes = DS.read(resources, id, in -> {
                    try {
                        DataInputStream dis = new DataInputStream(in);
                        try {
                            return Result.ok(LayoutMeta.File.load(dis));
                        } finally {
                            dis.close();
                        }
                    } catch (Throwable e) {
                        return Result.err(DSErr.auto(e));
                    }
                });

                if (layoutMetasRes.isOk()) {
                    layoutMetas = layoutMetasRes.get();

                    // Each meta is tagged with this collection so that getFile accepts it later,
                    // and its id is registered as a cache key so that getTemplate recognises it.
                    for (LayoutMeta lm : layoutMetas) {
                        lm.setLayoutCollection(layoutCollection);
                        cache.put(lm.getLayoutId(), null); // known id, template loaded on demand
                    }

                    Arrays.sort(layoutMetas, LayoutMeta.compareByAreaCount());
                } else {
                    error = layoutMetasRes.getErr().asException();
                    Log.e(getClass(), "Failed to load layouts", error);
                }

                // The flag is set after both success and failure, so every waiter wakes up;
                // notifyAll under the monitor pairs with the wait loops in the getters.
                synchronized (loaded) {
                    loaded.set(true);
                    loaded.notifyAll();
                }

            }).start();
        }

        @Override
        public LayoutMeta[] getMetas() throws InterruptedException {
            synchronized (loaded) {
                while (!loaded.get()) {
                    loaded.wait();
                }
            }

            return layoutMetas;
        }

        /**
         * Returns null for a meta tagged with a different collection, so a template is only read
         * from the collection that listed it.
         */
        public Id getFile(LayoutMeta meta) {
            // check to avoid loading wrong layouts
            if (meta.getLayoutCollection() != layoutCollection) {
                return null;
            }

            if (layoutCollection == null) {
                return Id.create("cw", "cw", "layouts", meta.getLayoutId());
            } else {
                return Id.create("cw", "layoutCollections", "elements", layoutCollection, meta.getLayoutId());
            }
        }

        @Override
        public Template getTemplate(String layoutId) throws Err.ErrException, InterruptedException {
            synchronized (loaded) {
                while (!loaded.get()) {
                    loaded.wait();
                }
            }

            // An unknown id returns null without touching the data source.
            synchronized (cache) {
                if (!cache.containsKey(layoutId)) {
                    return null;
                }
            }

            Template res = cache.get(layoutId);
            if (res != null) {
                return res;
            }

            // On a cache miss, the code finds the meta with this id and parses its file as XML
            // into a Template. A read or parse failure is thrown and not cached, so a later call
            // tries the read again.
            for (LayoutMeta meta : getMetas()) {
                if (layoutId.equals(meta.getLayoutId())) {
                    Id file = getFile(meta);
                    Result<Template, DSErr> template = DS.read(
                            resources,
                            file,
                            in -> {
                                try {
                                    return Result.ok(new XMLUnmarshaller().unmarshal(XMLHelper.load(in).getDocumentElement(), Template.class));
                                } catch (Exception e) {
                                    return Result.err(DSErr.auto(e));
                                }
                            });
                    if (!template.isOk()) {
                        throw template.getErr().asException();
                    }


                    synchronized (cache) {
                        cache.put(layoutId, template.get());
                    }
                    return template.get();
                }
            }

            return null;
        }

        @Override
        public Exception getError() throws InterruptedException {
            synchronized (loaded) {
                while (!loaded.get()) {
                    loaded.wait();
                }
            }

            return error;
        }

        @Override
        public synchronized void addRef() {
            refCount.getAndIncrement();
        }

        /**
         * Takes a reference only if the count was above zero. Example: a count of 0 becomes 1, is
         * set back to 0, and false is returned; a count of 2 becomes 3 and true is returned.
         */
        public synchronized boolean tryRef() {
            int refCnt = refCount.getAndIncrement();
            if (refCnt <= 0) {
                refCount.decrementAndGet();
                return false;
            }

            return true;
        }

        @Override
        public void release() {
            int refCnt;
            // The decrement runs under the same lock as addRef and tryRef, but the zero callback
            // runs outside it. The callback takes the LoadedLayouts lock, while loadLayouts holds
            // that lock when it calls tryRef, so running the callback outside avoids taking the
            // two locks in opposite order.
            synchronized (this) {
                refCnt = refCount.decrementAndGet();
            }
            if (refCnt == 0 && onCountZero != null) {
                onCountZero.onCountZero(this);
            }
        }
    }


    /**
     * Wraps one ILayouts with a separate counter that starts at zero. The constructor takes one
     * reference on the wrapped object, and that reference is given back only when an addRef here
     * has been matched by a release.
     */
    static class LayoutsDelegate implements ILayouts, LayoutProvider.LayoutFilterRef {
        AtomicInteger refCount = new AtomicInteger();
        ILayouts layouts;

        public LayoutsDelegate(ILayouts layouts) {
            this.layouts = layouts;
            layouts.addRef();
        }

        @Override
        public LayoutMeta[] getMetas() throws InterruptedException {
            return layouts.getMetas();
        }

        @Override
        public Template getTemplate(String id) throws Exception {
            return layouts.getTemplate(id);
        }

        @Override
        public Exception getError() throws InterruptedException {
            return layouts.getError();
        }

        @Override
        public void addRef() {
            refCount.incrementAndGet();
        }

        @Override
        public void release() {
            // Only a move to exactly zero releases the wrapped object; nulling the field stops a
            // later release from releasing it a second time.
            if (refCount.decrementAndGet() == 0) {
                if (layouts != null) {
                    layouts.release();
                    layouts = null;
                }
            }
        }

        /**
         * Garbage collection of a wrapper that was never dropped also runs release.
         */
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            release();
        }

        @Override
        public void drop() {
            release();
        }
    }

    /**
     * Combines several ILayouts, taking one reference on each in the constructor and giving all of
     * them back on its last release.
     */
    static class LayoutsAggregate implements ILayouts {
        AtomicInteger refcount = new AtomicInteger();
        AtomicBoolean loaded = new AtomicBoolean();
        LayoutMeta[] delegateLayouts;
        ILayouts[] layouts;
        Exception error;

        public LayoutsAggregate(ILayouts[] layouts) {
            this.layouts = layouts;
            for (ILayouts l : layouts) {
                l.addRef();
            }
        }

        @Override
        public LayoutMeta[] getMetas() throws InterruptedException {
            // The merged array is built once under the loaded lock and then reused; each
            // delegate's getMetas may block until that delegate has finished loading.
            synchronized (loaded) {
                if (!loaded.get()) {
                    ArrayList<LayoutMeta> allMetas = new ArrayList<>();
                    for (ILayouts l : layouts) {
                        LayoutMeta[] metas = l.getMetas();
                        // A delegate without metadata makes the aggregate record that delegate's
                        // error and return an empty array. loaded stays false, so the next call
                        // merges again.
                        if (metas == null) {
                            error = l.getError();
                            return new LayoutMeta[0];
                        }

                        allMetas.addAll(Arrays.asList(metas));
                    }

                    delegateLayouts = allMetas.toArray(new LayoutMeta[allMetas.size()]);
                    // The merged metas are sorted with the same comparator a single collection
                    // uses.
                    Arrays.sort(delegateLayouts, LayoutMeta.compareByAreaCount());
                    loaded.set(true);
                }
            }

            return delegateLayouts;
        }

        @Override
        public Template getTemplate(String id) throws Exception {
            // Delegates are asked in constructor order, so the first collection that knows the id
            // supplies the template.
            for (ILayouts l : layouts) {
                Template t = l.getTemplate(id);
                if (t != null) {
                    return t;
                }
            }

            return null;
        }

        @Override
        public Exception getError() throws InterruptedException {
            return error;
        }

        @Override
        public void addRef() {
            refcount.incrementAndGet();
        }

        @Override
        public synchronized void release() {
            int cnt = refcount.decrementAndGet();
            // At zero or below, the delegates are released and the array is nulled, so later
            // releases do nothing more to them.
            if (cnt <= 0) {
                if (layouts != null) {
                    for (ILayouts l : layouts) {
                        l.release();
                    }
                }

                layouts = null;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            release();
            super.finalize();
        }
    }

    /**
     * ArrayList of {@link Layouts}. There is one instance for each layout collection. The layout
     * meta data is loaded only once per collection layout while it is referenced.
     * <p>
     * If there is a registered user layout, it is used always. No other layout merge will happen.
     */
    static class LoadedLayouts {
        DataSource layoutsDataSource;
        /**
         * Holds the Layouts instances that are currently loaded; each one is removed by its own
         * zero-count callback.
         */
        ArrayList<Layouts> loadedLayouts = new ArrayList<>();
        /**
         * Registrations keyed by collection name. A named request checks them before any loaded
         * collection; a null request never consults them. Registering takes no reference.
         */
        Map<String, ILayouts> userRegisteredLayouts = new TreeMap<>();

        public LoadedLayouts(DataSource layoutsDataSource) {
            this.layoutsDataSource = layoutsDataSource;
        }

        public ILayouts loadLayouts(String... layoutCollection) {
            if (layoutCollection.length == 0) {
                return null;
            }

            if (layoutCollection.length == 1) {
                synchronized (this) {
                    final String collection = layoutCollection[0];
                    if (layoutCollection[0] == null) {
                        // search collection with layout_metas.lm
                        for (Layouts l : loadedLayouts) {
                            // tryRef skips instances that are already at zero but not yet removed.
                            // A matching instance keeps the new reference for the caller, and a
                            // non-matching one gives it back straight away.
                            if (l.tryRef()) {
                                if (l.layoutCollection == null) {
                                    return l;
                                } else {
                                    l.release();
                                }
                            }
                        }
                    } else {
                        ILayouts s = userRegisteredLayouts.get(collection);
                        if (s != null) {
                            s.addRef();
                            return s;
                        }

                        for (Layouts l : loadedLayouts) {
                            if (l.tryRef()) {
                                if (collection.equals(l.layoutCollection)) {
                                    return l;
                                } else {
                                    l.release();
                                }
                            }
                        }
                    }


                    // No live instance matched, so a new one is created; its callback removes it
                    // from the list under this lock once its count reaches zero.
                    Layouts l = new Layouts(layoutsDataSource, layoutCollection[0], l1 -> {
                        synchronized (this) {
                            loadedLayouts.remove(l1);
                        }
                    });
                    l.addRef(); // ref for caller
                    loadedLayouts.add(l);
                    return l;
                }

            } else {
                // augment layouts
                ILayouts[] allLayouts = new ILayouts[layoutCollection.length];
                // Each name goes through the single-name path, which returns it with one
                // reference. The aggregate then takes its own reference, and these temporary ones
                // are released. Example for two newly loaded collections: each count goes 1, 2,
                // then back to 1, held only by the aggregate.
                for (int i = 0; i < allLayouts.length; i++) {
                    allLayouts[i] = loadLayouts(layoutCollection[i]);
                }

                LayoutsAggregate aggregate = new LayoutsAggregate(allLayouts);

                for (int i = 0; i < allLayouts.length; i++) {
                    allLayouts[i].release();
                }

                // This is the caller's reference.
                aggregate.addRef();
                return aggregate;
            }
        }

        /**
         * A null iLayouts removes the registration; otherwise it replaces any earlier one for that
         * name. References already handed out are left unchanged.
         */
        synchronized void setLayouts(String layoutCollection, ILayouts iLayouts) {
            if (iLayouts == null) {
                userRegisteredLayouts.remove(layoutCollection);
            } else {
                userRegisteredLayouts.put(layoutCollection, iLayouts);
            }
        }
    }
}
