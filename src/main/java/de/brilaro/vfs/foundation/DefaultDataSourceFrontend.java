/*
 * Answers every frontend callback with a fixed choice: authentication succeeds with a new empty
 * session, conflicts resolve as REPLACE_DST_WITH_SRC, retryable errors fail at once, and progress
 * is ignored.
 */
package de.brilaro.vfs.foundation;

import de.brilaro.vfs.VFSURI;

import java.io.File;

public class DefaultDataSourceFrontend implements DataSourceFrontend {
    @Override
    public AuthenticationResult authenticate(AuthenticationContext ctx) {
        return AuthenticationResult.success(new DSSession());
    }

    @Override
    public ConflictSolution onConflict(File localData, VFSURI remote) {
        return ConflictSolution.REPLACE_DST_WITH_SRC;
    }

    @Override
    public OnError onRetryableError(Throwable e) {
        return OnError.FAIL;
    }

    @Override
    public void onProgress(Progress progress) {
    }
}
