package de.brilaro.android.views;

import com.brilaro.wdg.bitmap.BitmapLookAndFeel;

import org.jetbrains.annotations.NotNull;

import std.Optional;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

/**
 * An interface which can be used for implementing custom view overlay infos
 */
public interface IBitmapInfoProvider {

    /**
     * Get some info for displaying useful information or custom views above an view
     *
     * @param result the original bitmap result
     * @param id     the requesting views id, so the caller knows about the context
     * @return future or express info
     */
    Task<Optional<IBitmapInfo>> getInfo(@NotNull BitmapLookAndFeel.AdvancedBitmapResult result, @NotNull Id id);

    /**
     * A bitmap info, which usually may be displayed as an overlay on a view
     */
    interface IBitmapInfo {
        /**
         * e.g. R.drawable.myIcon
         *
         * @return
         */
        int getIcoResId();

        /**
         * If a users clicks the icon, a new DTO with some info like a DetailView may be emmited.
         *
         * @return null if nothing should be posted to pmvic
         */
        Task<Optional<DTO>> onClickInfo();
    }

}
