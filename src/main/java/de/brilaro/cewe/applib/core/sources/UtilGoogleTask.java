/*
 * Blocks on a Play services Task and returns its result, so that callers only have to handle
 * interruption and ApiException.
 */
package de.brilaro.cewe.applib.core.sources;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;

public class UtilGoogleTask {

    /**
     * Tasks.await blocks the calling thread until the task finishes, and it throws
     * IllegalStateException on the main thread, so this needs a background thread.
     */
    public static <T> T getApiResult(Task<T> task) throws InterruptedException, ApiException {
        try {
            return Tasks.await(task);
        } catch (ExecutionException e) {
            // Unwraps the task failure; a cause that is not an ApiException is reported as an
            // internal error.
            Throwable cause = e.getCause();
            if (cause instanceof ApiException) {
                throw (ApiException)cause;
            }
            throw new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, String.valueOf(cause)));
        }
    }
}
