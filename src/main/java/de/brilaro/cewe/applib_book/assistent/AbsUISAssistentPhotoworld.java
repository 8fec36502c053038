/*
 * Base class for the photo-world assistant steps, built on AbsUISAssistent. The shorter
 * constructor passes false for notifyCreated, and the other passes the caller's flag through. Back
 * navigation goes through the controller.
 */
package de.brilaro.cewe.applib_book.assistent;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbsUISAssistentPhotoworld extends AbsUISAssistent {

    public AbsUISAssistentPhotoworld(UIController controller, InfoAssistent infos) throws SwitchingException {
        super(controller, infos, false);
    }

    public AbsUISAssistentPhotoworld(UIController controller, InfoAssistent infos, boolean notifyCreated) throws SwitchingException {
        super(controller, infos, notifyCreated);
    }

    /**
     * Sorts a copy by ascending selection order, so the caller's list keeps its order, then marks
     * the first item. Example: orders 3, 1, 2 select the item with order 1. The list must not be
     * empty, because get(0) throws on an empty list.
     */
    protected void selectedBestCandidate(List<AssistentItem> previews) {
        ArrayList<AssistentItem> items = new ArrayList<>(previews);
        Collections.sort(items, (lhs, rhs) -> lhs.getSelectionOrder() - rhs.getSelectionOrder());
        for (int i = 0; i < items.size(); i++) {
            AssistentItem item = items.get(i);
        }
        items.get(0).setSelected(true);
    }

    @Override
    protected void goBackToPriorUIState() {
        mController.goBackward();
    }

}
