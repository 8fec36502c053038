/*
 * Labels the pages of the project check list with card names: front, flip side, and two inside
 * pages. The inside pages are named left and right or top and bottom, depending on whether the
 * card editor reports the page's group as horizontal.
 */
package de.brilaro.cewe.applib.card.ui.task.prjcheck.view;

import android.content.Context;

import de.brilaro.cewe.applib.card.R;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.PageModel;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.PageModelAdapter;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.project.CWProject;

import java.util.List;

public class PageModelAdapterCard extends PageModelAdapter {

    /**
     * Queried for the group's orientation on every label lookup, so labels follow the editor's
     * current state rather than a value fixed at construction.
     */
    protected CardEditor mCardEditor;

    public PageModelAdapterCard(Context context, CWProject project, List<PageModel> valuesList, CardEditor cardEditor) {
        super(context, project, valuesList);
        mCardEditor = cardEditor;
    }

    @Override
    public String getPageText(PageModel pageModel) {
        // The two inside pages each ask about their own group id. For example, a horizontal group
        // gives "inside left" for the first page and "inside right" for the second, and any other
        // orientation gives top and bottom.
        switch (pageModel.getGroupPageType()) {
            case CARD_FRONT:
                return getContext().getString(R.string.editor_front);
            case CARD_INTERIOR_FIRST:
                if (mCardEditor.isOrientationHorizontal(pageModel.getGroupId())) {
                    return getContext().getString(R.string.editor_inside_left);
                } else {
                    return getContext().getString(R.string.editor_inside_top);
                }
            case CARD_INTERIOR_SECOND:
                if (mCardEditor.isOrientationHorizontal(pageModel.getGroupId())) {
                    return getContext().getString(R.string.editor_inside_right);
                } else {
                    return getContext().getString(R.string.editor_inside_bottom);
                }
            case CARD_BACK:
                return getContext().getString(R.string.editor_flipside);
            default:
                // other page types have no card specific text
                return null;
        }
    }

}
