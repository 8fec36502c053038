/*
 * Task-list progress dialog that exposes the view showing its running tasks.
 */
package de.brilaro.android.core.ui.dialogs;

import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;

/**
 * A dialog listing running tasks with their progress.
 */
public interface DialogTaskProgress extends Dialog<DialogTaskProgress> {
    ViewProgressTaskList getCurrentView();
}
