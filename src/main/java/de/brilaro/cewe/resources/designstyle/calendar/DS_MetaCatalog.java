/*
 * Keeps the catalog of style metadata and moves it to and from a data source as XML through the
 * reflection marshaller. get returns one shared instance, loading it on first use and holding it
 * only weakly, so once no caller keeps it the next get reloads it from storage. Lookups scan
 * entries linearly and answer a null list with null or an empty array.
 */
package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.abstractions.dao.Id;

/**
 * Catalog of style metadata, in the order it was read; addEntry sorts it by id so that it can
 * binary search. Methods that touch entries synchronize on the instance, except getAllStyles.
 */
@Root(name = "StyleCatalog")
public class DS_MetaCatalog {
    /**
     * Weak, so this cache never keeps the catalog alive on its own; get replaces it with a new
     * reference after each load.
     */
    protected static WeakReference<DS_MetaCatalog> sCurrentInstance = new WeakReference<>(null);

    public static final String DEFAULT_FILENAME = "calendar_style_catalog.xml";

    @ElementList(entry = "Style")
    protected ArrayList<DS_MetaData> entries;

    /**
     * Returns the first entry whose id equals _styleId, or null; an entry with a null id throws
     * NullPointerException.
     */
    public synchronized DS_MetaData getStyleMeta(String _styleId) {
        if (entries == null) {
            return null;
        }

        for (DS_MetaData entry : entries) {
            if (entry.getId().equals(_styleId)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Matches are copied into a fresh array, so the caller can change it without touching the
     * catalog.
     */
    public synchronized DS_MetaData[] getStylesForArticle(int _articleId) {
        if (entries == null) {
            return new DS_MetaData[0];
        }

        ArrayList<DS_MetaData> tmp = new ArrayList<>(32);
        for (DS_MetaData e : entries) {
            if (e.hasArticleId(_articleId)) {
                tmp.add(e);
            }
        }

        return tmp.toArray(new DS_MetaData[tmp.size()]);
    }

    public synchronized boolean addEntry(@NotNull DS_MetaData _s) {
        if (entries == null) {
            entries = new ArrayList<>();
        }

        // a catalog read from XML may be in any order: sort, then insert at the binary search
        // insertion point
        Collections.sort(entries);
        // A duplicate means the same id under compareTo; then the existing entry stays and false
        // is returned. Example: ids [b, a] sort to [a, b]; adding c searches to -3, so it goes in
        // at -(-3 + 1) = 2, the end.
        int idx = Collections.binarySearch(entries, _s);
        if (idx >= 0) {
            return false;
        }

        entries.add(-(idx + 1), _s);
        return true;
    }

    public synchronized void load(DSHandle dsHandle, Id id) throws IOException {
        try {
            // The document is unmarshalled into this very instance; a failure in the callback
            // becomes an error Result, and any exception from reading or assertOk is rethrown as
            // IOException.
            DS.read(dsHandle, id, inputStream -> {
                try {
                    Document document = XMLHelper.load(inputStream);
                    XMLUnmarshaller um = new XMLUnmarshaller();
                    um.unmarshallTarget(document.getDocumentElement(), this);
                    return Result.none();
                } catch (Throwable e) {
                    return Result.err(DSErr.auto(e));
                }
            }).assertOk();

        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public synchronized void save(DSHandle dsHandle, Id id) throws IOException {
        try {
            // The root name matches the @Root name, so a saved catalog can be read back by load.
            Document doc = XMLHelper.createDocument("StyleCatalog");
            XMLMarshaller m = new XMLMarshaller();
            m.marshal(doc.getDocumentElement(), this);
            DS.write(
                    dsHandle, id,
                    outputStream -> {
                        try {
                            XMLHelper.transform(doc, outputStream);
                            return Result.none();
                        } catch (Exception e) {
                            return Result.err(DSErr.auto(e));
                        }
                    })
                    .assertOk();
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the field into a local once, so the null check and toArray use the same list even if
     * another thread replaces entries; the returned array is new.
     */
    public DS_MetaData[] getAllStyles() {
        List<DS_MetaData> list = entries;
        if (list == null) {
            return new DS_MetaData[0];
        }
        return list.toArray(new DS_MetaData[list.size()]);
    }

    @Override
    public int hashCode() {
        // Depends only on entries, so it changes whenever addEntry inserts.
        return (entries == null) ? 0 : entries.hashCode();
    }

    /**
     * Static synchronized, so concurrent first calls load only once; this lock is the class, not
     * the instance lock the other methods use. If load throws, the cache is left as it was and the
     * IOException reaches the caller.
     */
    public static synchronized DS_MetaCatalog get(DSHandle dsHandle, Id id) throws IOException {
        DS_MetaCatalog instance = sCurrentInstance.get();
        if (instance != null) {
            return instance;
        }

        instance = new DS_MetaCatalog();
        instance.load(dsHandle, id);
        sCurrentInstance = new WeakReference<>(instance);
        return instance;
    }
}
