/*
 * Keeps a list of DfmOrder entries in memory and mirrors it to one XML file. The constructor loads
 * the file once, callers change the list with the add and remove methods, and only an explicit
 * save() writes the whole list back over the file. Every public method except the constructor is
 * synchronized on the instance, so lookups, changes and save() do not interleave. Any failure
 * while reading or writing the XML surfaces as an IOException.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.model;

import de.brilaro.core.collections.Collections;
import de.brilaro.core.lang.Objects;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.w3c.dom.Document;

/**
 * XML File to store DfmOrder entities in Android-File-System
 * Synchronized for Thread safety.
 */
@Root(name = "DfmOrderList")
public class DfmOrderList {

    @ElementList(entry = "entry")
    List<DfmOrder> mEntries;

    private File mFile;

    public DfmOrderList(File file) throws IOException {
        mEntries = new ArrayList<>();
        mFile = file;
        // A missing or zero-length file yields an empty list rather than a parse error.
        if (file.exists() && file.length() > 0) {
            readXml(new FileInputStream(file));
        }
    }

    public synchronized void save() throws IOException {
        // The first save creates the parent directories and the file before writing.
        if (!mFile.exists()) {
            mFile.getParentFile().mkdirs();
            mFile.createNewFile();
        }
        writeXml(new FileOutputStream(mFile));
    }

    private void writeXml(OutputStream outputStream) throws IOException {
        try {
            Document document = XMLHelper.createDocument("DfmOrderList");
            XMLMarshaller xmlMarshaller = new XMLMarshaller();
            xmlMarshaller.marshal(document.getDocumentElement(), this);
            XMLHelper.transform(document, outputStream);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void readXml(InputStream inputStream) throws IOException {
        try {
            Document document = XMLHelper.load(inputStream);
            XMLUnmarshaller xmlUnmarshaller = new XMLUnmarshaller();
            xmlUnmarshaller.unmarshallTarget(document.getDocumentElement(), this);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Only the list is new; the DfmOrder objects are the same ones held here, so changing one
     * changes the stored entry.
     */
    public synchronized List<DfmOrder> getEntriesCopy() {
        return new ArrayList<>(mEntries);
    }

    public synchronized void addEntry(DfmOrder entry) {
        mEntries.add(entry);
    }

    public synchronized void removeEntry(DfmOrder entry) {
        // DfmOrder defines no equals, so this removes the first element that is the very same
        // object; removeEntries drops every occurrence.
        mEntries.remove(entry);
    }

    public synchronized void removeEntries(Collection<DfmOrder> entries) {
        mEntries.removeAll(entries);
    }

    /**
     * The first entry whose access code matches code; null when none does, as the annotation
     * marks.
     */
    @Nullable
    public synchronized DfmOrder getByAccessCode(final String code) {
        return Collections.first(mEntries, orderEntry -> Objects.equals(code, orderEntry.getAccessCode()));
    }

    /**
     * Picks the entry with the newest lastUpdated; null on an empty list. A held entry without a
     * date is replaced by the next one, and equal dates keep the earlier entry because after() is
     * strict. For A (no date), B (10:00), C (09:00): A is taken first, B replaces it because A has
     * no date, C is not after B, so B is returned.
     */
    @Nullable
    public synchronized DfmOrder getLastUpdated() {
        DfmOrder entry = null;
        for (DfmOrder e : mEntries) {
            if (entry == null || entry.getLastUpdated() == null || (e.getLastUpdated() != null && e.getLastUpdated().after(entry.getLastUpdated()))) {
                entry = e;
            }
        }
        return entry;
    }

    /**
     * Same selection as getLastUpdated over sticky entries only; null when no entry is sticky.
     */
    @Nullable
    public synchronized DfmOrder getLastStickyOrder() {
        DfmOrder entry = null;
        for (DfmOrder e : mEntries) {
            if (e.isSticky()) {
                if (entry == null || entry.getLastUpdated() == null || (e.getLastUpdated() != null && e.getLastUpdated().after(entry.getLastUpdated()))) {
                    entry = e;
                }
            }
        }
        return entry;
    }

    /**
     * Finds all DfmOrder for a debug_print job with specified project id
     */
    public synchronized List<DfmOrder> getByProjectId(final String projectId) {
        return Collections.filter(mEntries, orderEntry -> Objects.equals(projectId, orderEntry.getProjectId()));
    }

    /**
     * Like getById, only the first match is returned, so later entries with the same value are
     * never reached.
     */
    public synchronized DfmOrder getByLocalId(final String localId) {
        return Collections.first(mEntries, orderEntry -> Objects.equals(localId, orderEntry.getLocalId()));
    }

    public synchronized DfmOrder getById(final String id) {
        return Collections.first(mEntries, orderEntry -> Objects.equals(id, orderEntry.getId()));
    }


}
