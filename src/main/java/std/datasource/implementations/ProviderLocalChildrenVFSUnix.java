/*
 * Lists a local folder's entries straight from java.io.File. A folder that exists but cannot be
 * listed is reported as PermissionDenied, and anything else that yields no listing is treated as
 * having no children.
 */
package std.datasource.implementations;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.Result;
import std.datasource.DSErr;

/**
 * Plain file system listing: the children of a folder, none for a file or a missing path.
 */
public class ProviderLocalChildrenVFSUnix implements IProviderLocalChildren {

    @Override
    public Result<List<File>, DSErr> getLocalPathChildren(String path, boolean[] outMirroredStorage) {
        // This provider never marks entries as storage roots, so the flag is always cleared.
        if (outMirroredStorage != null) {
            outMirroredStorage[0] = false;
        }
        File file = new File(path);
        File[] files = file.listFiles();
        // listFiles gives null both for non-folders and for folders it cannot read; isDirectory
        // tells the two apart.
        if (files == null) {
            if (file.isDirectory()) {
                return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot list children of " + file));
            }
            return Result.ok(new ArrayList<>());
        }
        // Copied into an ArrayList so the caller gets a list it can change.
        return Result.ok(new ArrayList<>(Arrays.asList(files)));
    }
}
