/*
 * Marks image areas whose resolution the area helper rates LOW with a warning icon that is shown
 * only on demand, not always. Non-image areas, and every quality other than LOW, get an already
 * completed task with no info. Clicking the icon shows a low-dpi message. The task completes with
 * no DTO once that message is dismissed.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders;

import android.content.Context;

import androidx.annotation.NonNull;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;

import org.jetbrains.annotations.NotNull;

import std.Optional;
import std.Result;
import std.concurrent.Task;
import std.datasource.DTO;

import static std.Optional.none;
import static std.Optional.some;
import static std.Result.ok;

public class AIP_Resolution implements IAreaInfoProvider {
    private final AreaHelper mAreaHelper;
    private final Context mContext;

    public AIP_Resolution(Context ctx, AreaHelper areaHelper) {
        mAreaHelper = areaHelper;
        mContext = ctx;
    }

    @NonNull
    @Override
    public Task<Optional<IAreaInfoProvider.IAreaInfo>> getInfo(@NotNull Area area) {
        // The abstraction check must come first, because getAbstraction below is only called for
        // areas known to hold an image.
        if (!area.hasAbstraction(AreaImage.class)) {
            return Task.create(Result.ok(none()));
        }
        AreaImage ai = area.getAbstraction(AreaImage.class);

        AreaHelper.ResQuality resQ = mAreaHelper.checkResQuality(ai);

        // Only LOW raises the warning; every other ResQuality value is treated as sufficient and
        // produces no info.
        if (resQ != AreaHelper.ResQuality.LOW) {
            return Task.create(Result.ok(none()));
        }


        return Task.create(Result.ok(some(new IAreaInfo() {
            @Override
            public int getIcoResId() {
                return R.drawable.ic_action_warning_light;
            }

            @Override
            public boolean isAlwaysVisible() {
                return false;
            }

            @Override
            public boolean isWarning() {
                return true;
            }

            @Override
            public Task<Optional<DTO>> onClickInfo() {
                // The click task stays pending until the dialog is dismissed. It is then completed
                // with an empty result whatever the outcome of the dialog.
                final Task.SettableTask<Optional<DTO>> task = Task.SettableTask.create();
                Dlg.showMessage(mContext, R.string.pb_text_image_low_dpi).setOnDismissListener((dlg, positive) -> task.set(ok(none())));
                return task;
            }
        })));
    }
}
