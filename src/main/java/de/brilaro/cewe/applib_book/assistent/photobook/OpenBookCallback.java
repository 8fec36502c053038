/*
 * Future callback that opens a finished book project in the photobook UI, moving forward with the
 * owning style state's controller; a failure does nothing.
 */
package de.brilaro.cewe.applib_book.assistent.photobook;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.core.concurrent.FutureCallback;

class OpenBookCallback implements FutureCallback<CWProjectBook> {

    final UIS_AssistentStylePB_V2 owner;

    OpenBookCallback(UIS_AssistentStylePB_V2 owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(CWProjectBook book) {
        // The owner supplies only the controller, so this callback works with any
        // UIS_AssistentStylePB_V2 instance that is still attached.
        ProjectSpecifics.switchToUISPhotobook(
                UIStates.UIDirection.Forward,
                owner.getController(),
                "clicking on bastelmenu",
                book,
                true
        );
    }

    @Override
    public void onFailure(Throwable t) {
        //nothing here
    }

}
