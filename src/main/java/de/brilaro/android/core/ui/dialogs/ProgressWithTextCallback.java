/*
 * Progress callback with Float progress that can also be interrupted and can show text for the
 * current step.
 */
package de.brilaro.android.core.ui.dialogs;

import de.brilaro.core.lang.ProgressCallback;

/**
 * A progress callback (0..1) that can also show a text describing the current step.
 */
public interface ProgressWithTextCallback extends ProgressCallback<Float> {
    @Override
    void interrupt();

    @Override
    boolean isInterrupted();

    void setText(CharSequence text);

    @Override
    void notifyProgress(Float progress);
}
