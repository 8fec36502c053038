/*
 * Finishes a template content change. It notifies the owner's dirty-object listeners and lifts the
 * low-resolution delay on the preparation locker, if there is one. It then hands the content to
 * the owner's template listener and reports the change to the completion listener with no area id.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.core.concurrent.SimpleCondition;

import std.Optional;

class SetContentRunnable implements Runnable {
    final PEE_Cewe.PreparationLocker locker;
    final PEE_Cewe owner;
    final SimpleCondition allDone;
    final Object content;
    final IProjectEditEngine.OnSetContentListener done;

    SetContentRunnable(PEE_Cewe owner, PEE_Cewe.PreparationLocker locker, Object content, IProjectEditEngine.OnSetContentListener done, SimpleCondition allDone) {
        this.owner = owner;
        this.locker = locker;
        this.content = content;
        this.done = done;
        this.allDone = allDone;
    }

    @Override
    public void run() {
        try {
            owner.dispatchOnDirtyObjectsAll();

            if (locker != null) {
                locker.delayLowRes(false);
            }

            // content is cast to Template, so content of any other type throws ClassCastException
            // before the completion listener is called.
            if (owner.mListenerOnTemplate != null) {
                owner.mListenerOnTemplate.onTemplateSet((Template) content);
            }
            if (done != null) {
                done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
            }
        } finally {
            // Signalling in finally releases whoever waits on allDone even when a step above
            // throws, so a failed dispatch or cast cannot leave that waiter blocked.
            allDone.signal();
        }
    }
}
