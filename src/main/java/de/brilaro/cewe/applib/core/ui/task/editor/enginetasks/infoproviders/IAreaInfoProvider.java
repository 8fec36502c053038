package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders;

import androidx.annotation.NonNull;

import de.brilaro.cewe.wdyppm.v1.Area;

import org.jetbrains.annotations.NotNull;

import std.Optional;
import std.concurrent.Task;
import std.datasource.DTO;

/**
 * Supplies an optional error or warning badge for an area; an empty Optional means nothing to
 * show.
 */
public interface IAreaInfoProvider {

    /**
     * Returns an IAreaInfo if this provider can provide an error or a warning.
     */
    @NonNull
    Task<Optional<IAreaInfo>> getInfo(@NotNull Area area);

    interface IAreaInfo {
        int getIcoResId();

        boolean isAlwaysVisible();

        boolean isWarning();

        /**
         * Reacts to a tap on the badge; an empty result means the area needs no update.
         */
        Task<Optional<DTO>> onClickInfo();
    }
}
