package de.brilaro.android.core.ui.mvw.model;

import android.database.DataSetObserver;

/**
 * A data set observer that is also told when items were only added.
 */
public abstract class MVDataSetObserver extends DataSetObserver {
    public abstract void onAdded();
}
