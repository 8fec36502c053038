/*
 * Keeps an in-memory index of preview handles keyed by uri-string hash, backed by the files in one
 * directory of the preview source. The constructor creates a one-thread executor and forks a
 * thread. That thread locks the index, signals the constructor, and then lists the directory into
 * the index. Because the lock is taken before the signal, any call that synchronizes on the index
 * blocks until listing ends. addOrUpdatePreviewOf regenerates a known preview when its date
 * changes, or creates and registers a new one. The queue methods run updates and removals on the
 * executor's single thread in submit order.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.impl;

import com.brilaro.wdg.Dimension;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreview;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class ImagePreviewsImpl extends ImagePreviews {

    /**
     * Two uris whose strings share a hashCode share one slot; the later put replaces the earlier
     * handle.
     */
    private final Map<Integer, ImagePreview> mImagePreviews = new TreeMap<Integer, ImagePreview>();
    /**
     * Both the executor's thread and the listing thread belong to this group.
     */
    private ThreadGroup mThreads = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), this.getClass().getName());
    private ExecutorService mExecutor;
    private Path mBaseDirectory;
    private Dimension mPreviewDimensions;
    private DataSource mDestSource;

    public ImagePreviewsImpl(DataSource previewSource, Path baseDir, Dimension previewDimensions) throws Exception {
        mExecutor = new ForkedExecutorService(1, mThreads);
        mBaseDirectory = baseDir;
        mPreviewDimensions = previewDimensions;
        mDestSource = previewSource;

        // Handshake: the constructor holds signal until wait releases it, so the forked thread's
        // notify can't happen before the wait starts.
        final Object signal = new Object();
        synchronized (signal) {
            Forked.forkInto(mThreads, new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (mImagePreviews) {

                            synchronized (signal) {
                                signal.notify();
                            }
                            gatherPreviews();
                        }
                    } catch (Exception e) {
                    	LoggerFactory.getLogger(getClass()).error("No listing", e);
                    }

                }
            });
            signal.wait();
        }

    }

    /**
     * A listing error is thrown to the forked thread, which logs it; the index then stays empty.
     */
    protected void gatherPreviews() throws Exception {
        Result<List<DTO>, DSErr> dtoLst = DS.list(mDestSource, mBaseDirectory);
        if (dtoLst.hasErr()) {
            throw new Exception(dtoLst.getErr().asException());
        }
        for (DTO dto : dtoLst.get()) {
            try {
                Id previewFileURI = dto.get(DTId.class).get();
                // A null result means the file name couldn't be parsed. It is turned into an
                // exception so the catch below deletes the file.
                ImagePreview pcb = ImagePreview.getFromPreviewFile(this, previewFileURI.toPath());
                if (pcb == null) {
                    throw new Exception("Preview acquisition failed");
                } else {
                    synchronized (mImagePreviews) {
                        mImagePreviews.put(pcb.getHashOfURI(), pcb);
                    }
                }
            } catch (Exception e2) {
            	LoggerFactory.getLogger(getClass()).info("failed to gatherPreviews {}", e2);
                // Unparsable entries are deleted from the directory, so the next listing won't
                // meet them again.
                DS.delete(mDestSource, dto.get(DTId.class).get()).logErr();
            }
        }

    }

    public Path getBaseDirectory() {
        return mBaseDirectory;
    }

    public List<ImagePreview> getAllPreviews() {
        synchronized (mImagePreviews) {
            // Callers get a snapshot copy and can iterate it without holding the lock.
            return new ArrayList<ImagePreview>(mImagePreviews.values());
        }
    }

    public ImagePreview getPreviewOf(Id uri) {
        if (uri == null) {
            return null;
        }
        // This is the same hash ImagePreviewImpl stores, so lookups match entries made from either
        // constructor.
        int hash = uri.toString().hashCode();
        synchronized (mImagePreviews) {
            return mImagePreviews.get(hash);
        }
    }

    public void removePreviewOf(Id fileURI) {
        try {
            Log.d(getClass(), "Removing preview of " + fileURI);
            if (fileURI == null) {
                return;
            }
            ImagePreview pcb;
            // The entry is read and removed under one lock; the file is deleted afterwards,
            // outside the lock.
            int idx = fileURI.toString().hashCode();
            synchronized (mImagePreviews) {
                pcb = mImagePreviews.get(idx);
                mImagePreviews.remove(idx);
            }
            if (pcb != null) {
                DS.delete(mDestSource, pcb.getPreviewFile());
            }
        } catch (Throwable t){
            LoggerFactory.getLogger(getClass()).info("failed to removePreviewOf {}", t);
        }
    }

    public Dimension getMaxPreviewDimensions() {
        return mPreviewDimensions;
    }

    public void addOrUpdatePreviewOf(DataSourceTransaction trx, DataSourcePool source, Id uri) {

        ImagePreview file = getPreviewOf(uri);

        if (file != null) {
            try {
                Result<DTO, DSErr> dto = DS.get(source, uri);
                if (dto != null) {
                    // If the last-modified value is present it is used; otherwise the date is
                    // derived from the revision lookup.
                    long date = dto.get().get(DTLastMod.class).isOk() ? dto.get().get(DTLastMod.class).get() : dto.get().get(DTRevision.class).hashCode();
                    // On a date mismatch the existing handle is regenerated in place, so the same
                    // object stays in the map.
                    if (file.getDate() != date) {
                        file.createNewPreview(trx, source, dto.get().get(DTId.class).get());
                    }
                }
            } catch (Throwable t){
                LoggerFactory.getLogger(getClass()).info("failed to removePreviewOf {}", t);
            }
        } else {
            try {
                // A null result means construction failed and the stack trace was already printed;
                // nothing is added to the map.
                file = ImagePreview.createFromSourceVDO(this, trx, source, uri);
                if (file != null) {
                    synchronized (mImagePreviews) {
                        mImagePreviews.put(file.getHashOfURI(), file);
                    }
                }
            } catch (Throwable t){
                LoggerFactory.getLogger(getClass()).info("failed to addOrUpdatePreviewOf {}", t);
            }
        }
    }

    /**
     * Passing null makes createNewPreview run its own transaction on the preview source.
     */
    public void addOrUpdatePreviewOf(DataSourcePool source, Id uri) {
        addOrUpdatePreviewOf(null, source, uri);
    }

    /**
     * With one worker thread, queued updates and removals for the same uri apply in the order they
     * were submitted.
     */
    public void queuePreviewUpdate(final DataSourcePool source, final Id uri) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                addOrUpdatePreviewOf(source, uri);
            }
        });
    }

    public void queuePreviewRemoval(final Id uri) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                removePreviewOf(uri);
            }
        });
    }

    public void removePreview(ImagePreview file) {
        try {

            synchronized (mImagePreviews) {
                // The int key is boxed explicitly, so remove looks up the Integer key.
                mImagePreviews.remove(Integer.valueOf(file.getHashOfURI()));
            }
            DS.delete(mDestSource, file.getPreviewFile());
        } catch (Throwable t) {
            LoggerFactory.getLogger(getClass()).info("failed to removePreview {}", t);
        }
    }

    public DataSource getPreviewSource() {
        return mDestSource;
    }

}
