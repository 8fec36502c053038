/*
 * Maps a path resource store onto the files of one CMP project through an ISession: listing turns
 * each file's title and size into a Resource, read streams a named file into a caller function,
 * and write uploads or replaces one. Session errors are turned into IOException subtypes by
 * asException, so callers can tell a missing file and a denied permission apart from other
 * failures. Locking goes through API.projectReferences keyed by project ID, and both acquire and
 * release replace the held project with the result of their callback.
 */
package de.brilaro.wiz;

import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PermissionException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.ResourceNotFoundException;
import com.brilaro.wiz.remote.Lockable;
import com.brilaro.wiz.remote.PathResourceAdapter;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.files.CMPFile;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.lang.RefObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;

/** Adapter to use CMP as a remote path resource implementation */
public class CMPRemoteRepositoryAdapter implements PathResourceAdapter, Lockable {
    private CMPProject project;
    private final ISession session;

    private CMPNewProject.OpsOrderData opsOrderData;

    CMPRemoteRepositoryAdapter(ISession session, CMPProject project, CMPNewProject.OpsOrderData data) {
        this.project = project;
        this.session = session;
        this.opsOrderData = data;
    }

    @Override
    public List<Resource> getResources() throws IOException, LockException, PermissionException {
        // A listing failure becomes a PullException that names the project ID and keeps the
        // session error as its cause.
        List<CMPFile> files = session.getFiles(project).getOrThrowCause(e -> new PullException("failed to list remote project files " + project.getId(), e));
        return Collections.map(files, t -> Resource.parse(t.getTitle(), t.getFilesize()));
    }

    /**
     * ResourceNotFound maps to ResourceNotFoundException, AuthenticationDenied and
     * PermissionDenied to PermissionException, and every other type to a plain IOException; each
     * message is the DSErr's string.
     */
    private static IOException asException(DSErr dsErr) {
        switch (dsErr.getType()) {
            case ResourceNotFound:
                return new ResourceNotFoundException(dsErr.toString());

            case AuthenticationDenied:
            case PermissionDenied:
                return new PermissionException(dsErr.toString());

            default:
        }

        return new IOException(dsErr.toString());
    }

    @Override
    public <R> R read(String s, ExceptionalFunction<R, InputStream, IOException> exceptionalFunction) throws IOException, ResourceNotFoundException, LockException, PermissionException {
        // The caller's function runs inside the session callback, and its result is wrapped as ok
        // so getOrThrow can return it.
        return session.getFileByName(project, s, ip -> {
            return Result.ok(exceptionalFunction.apply(ip));
        }).getOrThrow(err -> asException(err));

    }

    @Override
    public <R> R write(String s, long l, ExceptionalFunction<R, OutputStream, IOException> exceptionalFunction) throws IOException, LockException, PermissionException {
        // upload and replace don't hand back the callback's result, so it is captured in ref and
        // returned after the call succeeds.
        RefObject<R> ref = new RefObject<>();
        // Example: a name such as "packs/a" is uploaded as a new file, while any name not starting
        // with "packs" replaces the existing file.
        boolean nameValid = s.startsWith("packs");

        if (nameValid) {
            // orderId is sent only when order data was given, otherwise null.
            session.upload(project, s,
                    outputStream -> ref.set(exceptionalFunction.apply(outputStream)), l, opsOrderData != null ? opsOrderData.orderId : null
            ).getOrThrow(err -> asException(err));
        } else {
            session.replace(project, s,
                    outputStream -> ref.set(exceptionalFunction.apply(outputStream)), l, opsOrderData != null ? opsOrderData.orderId : null
            ).getOrThrow(err -> asException(err));
        }
        return ref.get();
    }

    @Override
    public void lock(boolean b) throws LockException {
        try {
            // The project returned by the callback, the force-locked one, becomes the held
            // project.
            project = API.projectReferences.acquire(project.getId(), () -> {
                CMPProject p = project;
                // When b is false the project is fetched again and, if it carries a lock hint from
                // another device, the lock is refused; when b is true the held project is
                // force-locked with no check.
                if (!b) {
                    p = session.getProject(project.getId()).getOrThrowCause(LockException::new);
                    if (p.getLockHint() != null) {
                        if (!session.isLockedBySameDevice(project)) {
                            throw new LockException("locked by " + p.getLockHint());
                        }
                    }
                }
                return session.forceLock(p).getOrThrowCause(LockException::new);
            });
        } catch (InterruptedException e) {
            // Interruption while acquiring the reference is reported as a LockException.
            throw new LockException(e);
        }


    }

    @Override
    public void unlock() throws LockException {
        try {
            // Release deletes the session lock, and a failed delete surfaces as a LockException.
            project = API.projectReferences.release(project.getId(), p ->
                    session.deleteLock(p).getOrThrowCause(LockException::new));
        } catch (InterruptedException e) {
            throw new LockException(e);
        }
    }
}
