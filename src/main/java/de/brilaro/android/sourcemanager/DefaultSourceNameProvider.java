package de.brilaro.android.sourcemanager;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.ISourceNameProvider;

import std.Optional;

/**
 * Names a data source by the name of the registered source it belongs to; falls back to the id itself.
 */
public class DefaultSourceNameProvider implements ISourceNameProvider {
    @Override
    public String getSourceName(Context context, String dataSourceId) {
        if (dataSourceId == null) {
            return "";
        }
        try {
            Optional<ISourceManager.ISource> source = SourceManager.get().guessSourceByDataSourceId(dataSourceId);
            if (source.isPresent() && source.get().getResIdName() != 0) {
                return context.getString(source.get().getResIdName());
            }
        } catch (IllegalStateException e) {
            // no source manager yet: fall back to the id
        }
        return dataSourceId;
    }
}
