/*
 * Keeps the selected look of item views in a modular view group in step with a file selection.
 * Each selection event re-runs restoreState on every child view. restoreState maps the view to its
 * adapter position, looks up that item's Id and marks the view selected when the Id is in the
 * selection. Directory and source views also get a count of selected files, which is loaded in the
 * background and applied on the view's thread only if the view has not been rebound since. destroy
 * must be called to detach the listener registered in the constructor.
 */
package de.brilaro.android.filepicker;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.IViewHasSelectionAnimation;
import de.brilaro.android.core.ui.mvw.modstate.MCSHBasic;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.android.datasourceviewgetter.ViewDirectory;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.core.lang.RuntimeIOException;

import java.util.List;

import std.Result;
import std.concurrent.Exec;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

class MCSHFileSelection extends MCSHBasic {
    private final IFileSelection mFileSelection;
    private final IAdapterId mDTOAdapter;
    /**
     * When false, a failed position or Id lookup is printed and the view is left as it was instead
     * of throwing.
     */
    private       boolean      mThrowOnErrors = false;

    private final IFileSelection.FileSelectionListener mSelectionListener = new IFileSelection.FileSelectionListener() {
        @Override
        public void onPredictionChanged(IFileSelection selection) {
            updateFlags();
        }

        @Override
        public void onFilesSelected(IFileSelection selection, List<DTOContainer> files) {
            updateFlags();
        }

        @Override
        public void onFilesDeselected(IFileSelection selection, List<DTOContainer> files) {
            updateFlags();
        }

        @Override
        public void onAllFilesDeselected(IFileSelection selection, List<Id> ids) {
            updateFlags();
        }
    };


    public MCSHFileSelection(final ModularViewGroup mvw, IAdapterId adapter, IFileSelection fileSelection) {
        super(mvw);

        this.mDTOAdapter = adapter;
        this.mFileSelection = fileSelection;
        fileSelection.registerListener(mSelectionListener);

    }

    @Override
    public void restoreState(View v) {

        // the model may not fit the views
        int position = mMVG.getViewPositionByItemId(v.getId());
        // Views can outlive a shrinking adapter, for example a view at position 7 while the
        // adapter now holds 5 items, so the lookup is skipped.
        if (position >= mDTOAdapter.getCount()) {
            RuntimeException e = new RuntimeIOException("position out of range: " + position + "/" +
                    mDTOAdapter.getCount());
            if (mThrowOnErrors) {
                throw e;
            } else {
                e.printStackTrace();
            }
            return;
        }

        Result<Id, DSErr> o = mDTOAdapter.getId(position);
        if (o.hasErr()) {
            RuntimeException e = new RuntimeIOException("null item for " + position + "/" + mDTOAdapter.getCount(), o.getErr().asException());
            if (mThrowOnErrors) {
                throw e;
            } else {
                e.printStackTrace();
            }
            return;
        }

        Id id = o.get();
        boolean hasId = mFileSelection.has(id);
        v.setSelected(hasId);

        if (v instanceof ViewDirectory) {
            ViewDirectory vd = (ViewDirectory) v;
            // The count is reset to 0 at once so a rebound view never shows the previous item's
            // count while the new one loads.
            vd.setSelectionCount(0);
            // The sequence is captured now and compared in the posted block. If the view was
            // rebound in between (5 captured, 6 current), the late result is dropped.
            int requestSeq = vd.currentSequence();
            mFileSelection.getSelectedFiles(id).whenDone(Exec.inBackground(), v1 -> {
                // The query completes on a background executor, so the view update is posted back
                // to the view's own thread.
                v.post(() -> {
                    if (vd.currentSequence() != requestSeq) {
                        return;
                    }
                    if (v1.isOk()) {
                        vd.setSelectionCount(v1.get().size());
                    }
                });
                return Result.none();
            });

        }

        if (v instanceof ViewSource) {
            ViewSource src = (ViewSource) v;
            src.setSelectionCount(0);
            int requestSeq = src.currentSequence();
            mFileSelection.getSelectedFiles(id).whenDone(Exec.inBackground(), v1 -> {
                v.post(() -> {
                    if (src.currentSequence() != requestSeq) {
                        return;
                    }
                    if (v1.isOk()) {
                        src.setSelectionCount(v1.get().size());
                    }
                });
                return Result.none();
            });
        }

    }

    @Override
    public void clearAllStates() {

    }

    /**
     * Reports that states may not be cleared; clearAllStates does nothing either way.
     */
    @Override
    public boolean isAllowedToClearAllStates() {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void destroy() {
        mFileSelection.unregisterListener(mSelectionListener);
    }

    /**
     * Refreshes every attached child, not only those whose items changed, and lets views with a
     * selection animation start it after their state is set.
     */
    private void updateFlags() {
        int count = mMVG.getViewGroup().getChildCount();
        for (int i = 0; i < count; i++) {
            View v = mMVG.getViewGroup().getChildAt(i);
            restoreState(v);
            if (v instanceof IViewHasSelectionAnimation) {
                ((IViewHasSelectionAnimation)v).startAnimIfNeeded();
            }
        }
    }
}
