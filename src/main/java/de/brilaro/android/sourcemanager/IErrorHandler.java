package de.brilaro.android.sourcemanager;

import androidx.annotation.Nullable;

import java.util.List;

import std.Err;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

/**
 * An ErrorHandler is a handler class of specific type of error and to be used with SourceManager
 */
public interface IErrorHandler {

    /**
     * A drawable resource id for the icon that represents this error.
     */
    int getIcoResId();

    /**
     * The listener may be null. A handler may report onStart, then onSuccessful or onFailed, or
     * may skip the call entirely if it is already busy.
     */
    void handleError(@Nullable OnHandleErrorListener listener);

    interface OnHandleErrorListener {
        void onStart(Id id);
        void onSuccessful(Id id, DTO value);
        void onFailed(Id id, Err err);
        /**
         * Further ids that failed like failId. They are offered together with it for repair.
         */
        List<Id> getSimilarFails(Id failId, Err err);
        List<ErrHandlerBuilder.ButtonData> getAdditionalSearchDialogButtons(Id failedId, Err err);
    }

}
