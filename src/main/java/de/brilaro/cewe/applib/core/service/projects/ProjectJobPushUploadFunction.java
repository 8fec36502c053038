/*
 * Binds the job, project, transfer data and blob size at construction, so a caller holding only a
 * stream can start the upload through the generic ExceptionalFunction interface. apply forwards
 * the stream to uploadMediaFromStream and returns its result unchanged, rethrowing any failure as
 * it is.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.cmp2.projects.CMPProject;

import java.io.InputStream;

import std.ExceptionalFunction;

/**
 * Passes the stream to the upload step in ProjectJobPush together with the project, the transfer
 * data and the blob size it captured.
 */
public final class ProjectJobPushUploadFunction implements ExceptionalFunction {
    private final ProjectJobPush job;
    private final CMPProject project;
    private final DataToTransfer dataToTransfer;
    /**
     * Fixed for the life of this object; every call of apply passes the same size.
     */
    private final long blobSize;

    public ProjectJobPushUploadFunction(ProjectJobPush job, CMPProject project, DataToTransfer dataToTransfer, long blobSize) {
        this.job = job;
        this.project = project;
        this.dataToTransfer = dataToTransfer;
        this.blobSize = blobSize;
    }

    /**
     * A null argument passes the cast and reaches the upload as a null stream.
     */
    @Override
    public final Object apply(Object obj) {
        try {
            // The argument must be an InputStream, or this cast throws ClassCastException.
            return this.job.uploadMediaFromStream(this.project, this.dataToTransfer, this.blobSize, (InputStream) obj);
        } catch (Throwable thrown) {
            // Checked exceptions go through without wrapping, so callers get the original
            // throwable type.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so any throwable passes through unchanged even though
        // apply declares none.
        throw (T) thrown;
    }
}
