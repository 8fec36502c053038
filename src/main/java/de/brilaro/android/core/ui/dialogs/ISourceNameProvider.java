/*
 * Maps a data source id to a display name using a context.
 */
package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

/**
 * Gives the human readable name of a data source by its id (e.g. "dropbox").
 */
public interface ISourceNameProvider {
    String getSourceName(Context context, String dataSourceId);
}
