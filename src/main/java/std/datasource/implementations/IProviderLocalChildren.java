package std.datasource.implementations;

import java.io.File;
import java.util.List;

import std.Result;
import std.datasource.DSErr;

/**
 * Lists the children of a local folder for VFSUnix.
 */
public interface IProviderLocalChildren {
    /**
     * @param path               absolute folder path
     * @param outMirroredStorage if not null, [0] is set when the listed entries are storage roots
     */
    Result<List<File>, DSErr> getLocalPathChildren(String path, boolean[] outMirroredStorage);
}
