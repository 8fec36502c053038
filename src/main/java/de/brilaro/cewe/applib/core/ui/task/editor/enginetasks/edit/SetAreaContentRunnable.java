/*
 * Reports a finished content change for one area to an optional listener. It passes the area's id
 * and the SET_CONTENT history action.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.wdyppm.v1.Area;

import std.Optional;

class SetAreaContentRunnable extends RunnableOnce {
    final PEE_Cewe owner;
    final IProjectEditEngine.OnSetContentListener done;
    final Area area;

    SetAreaContentRunnable(PEE_Cewe owner, IProjectEditEngine.OnSetContentListener done, Area area) {
        this.owner = owner;
        this.done = done;
        this.area = area;
    }

    @Override
    protected void runOnce() {
        // With a null listener the run does nothing.
        if (done != null) {
            // The area id goes in a present Optional, while the template path in
            // SetContentRunnable reports none.
            done.onSetContent(Optional.some(area.getId()), HistoryAction.SET_CONTENT);
        }
    }
}
