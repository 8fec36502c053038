/*
 * Adapts a MediaTranscoder listener to a ProgressCallback by passing each transcode progress value
 * unchanged to the callback given at construction.
 */
package de.brilaro.cewe.applib.core.utils;

import de.brilaro.core.lang.ProgressCallback;

import net.ypresto.androidtranscoder.MediaTranscoder;

public final class ProgressForwardingListener implements MediaTranscoder.Listener {
    private final ProgressCallback callback;

    public ProgressForwardingListener(ProgressCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onTranscodeProgress(float progress) {
        callback.notifyProgress(progress);
    }
}
