/*
 * Gives HTML areas that the area helper reports as having errors an always-visible, non-warning
 * broken-image indicator. Every other area gets an already completed task holding no info.
 * Clicking the indicator shows a broken-emoji message. The returned task completes with no DTO
 * once that dialog is dismissed.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders;

import android.content.Context;

import androidx.annotation.NonNull;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;

import org.jetbrains.annotations.NotNull;

import std.Optional;
import std.Result;
import std.concurrent.Task;
import std.datasource.DTO;

import static std.Optional.none;
import static std.Optional.some;
import static std.Result.ok;

public class AIP_Emoji_Error implements IAreaInfoProvider {
    private final AreaHelper mAreaHelper;
    private final Context mContext;

    public AIP_Emoji_Error(Context ctx, AreaHelper areaHelper) {
        mAreaHelper = areaHelper;
        mContext = ctx;
    }

    @NonNull
    @Override
    public Task<Optional<IAreaInfoProvider.IAreaInfo>> getInfo(@NotNull Area area) {
        // Non-HTML areas are rejected first, so hasErrors is only ever asked about HTML areas.
        if (!area.hasAbstraction(AreaHtml.class)) {
            return Task.create(Result.ok(none()));
        }

        if (!mAreaHelper.hasErrors(area)) {
            return Task.create(Result.ok(none()));
        }


        return Task.create(Result.ok(some(new IAreaInfo() {
            @Override
            public int getIcoResId() {
                return R.drawable.ic_broken_image_white_36dp;
            }

            @Override
            public boolean isAlwaysVisible() {
                return true;
            }

            @Override
            public boolean isWarning() {
                return false;
            }

            @Override
            public Task<Optional<DTO>> onClickInfo() {
                // The task stays pending until the message is dismissed. The dismiss listener
                // completes it whatever the outcome of the dialog.
                final Task.SettableTask<Optional<DTO>> task = Task.SettableTask.create();
                Dlg.showMessage(mContext, R.string.pb_text_broken_emoji).setOnDismissListener((dlg, positive) -> task.set(ok(none())));
                return task;
            }
        })));
    }
}
