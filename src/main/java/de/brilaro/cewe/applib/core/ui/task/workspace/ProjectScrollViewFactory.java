/*
 * Creates project list views whose type adds clearSelection to the basic scroll list.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;

public interface ProjectScrollViewFactory {

    AbsProjectScrollView create();
    interface AbsProjectScrollView extends MVW_BasicScrollList{
		void clearSelection();
	}
}
