package de.brilaro.cewe.applib.core.ui.task.workspace;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runnable that forwards its twelve captured values to
 * ViewProjectDetails.Options.showTextsAndOptions, so the call can run later on another thread or
 * queue.
 */
public final class ViewProjectDetailsOptionsUpdate implements Runnable {
    private final ViewProjectDetails.Options options;
    private final AtomicBoolean abortPost;
    private final int renameVisibility;
    private final int downloadVisibility;
    private final String line1;
    private final String line2;
    private final int deleteVisibility;
    private final int editVisibility;
    private final int duplicateVisibility;
    private final int restoreVisibility;
    private final int exportVisibility;
    private final int uploadVisibility;

    public ViewProjectDetailsOptionsUpdate(ViewProjectDetails.Options options, AtomicBoolean atomicBoolean, String str, String str2, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        this.options = options;
        this.abortPost = atomicBoolean;
        this.line1 = str;
        this.line2 = str2;
        this.deleteVisibility = i;
        this.editVisibility = i2;
        this.duplicateVisibility = i3;
        this.restoreVisibility = i4;
        this.exportVisibility = i5;
        this.uploadVisibility = i6;
        this.renameVisibility = i7;
        this.downloadVisibility = i8;
    }

    /**
     * The argument order differs from the field order: renameVisibility and downloadVisibility are
     * passed last, after uploadVisibility, matching the constructor's i7 and i8.
     */
    public final void run() {
        this.options.showTextsAndOptions(this.abortPost, this.line1, this.line2, this.deleteVisibility, this.editVisibility, this.duplicateVisibility, this.restoreVisibility, this.exportVisibility, this.uploadVisibility, this.renameVisibility, this.downloadVisibility);
    }
}
