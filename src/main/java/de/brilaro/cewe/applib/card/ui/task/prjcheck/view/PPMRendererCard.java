/*
 * Renders project check pages for cards and differs from the base renderer only in the page
 * matrix, which rotates each page by the angle the card editor reports for that page's group.
 */
package de.brilaro.cewe.applib.card.ui.task.prjcheck.view;

import android.content.Context;
import android.graphics.Matrix;

import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.PageModel;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.PPMRenderer;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.project.CWProject;

public class PPMRendererCard extends PPMRenderer {

    protected CardEditor mCardEditor;

    public PPMRendererCard(Context context, CWProject cwProject, CardEditor cardEditor) {
        super(context, cwProject);
        mCardEditor = cardEditor;
    }

    @Override
    protected Matrix getPageMatrix(PageModel pageModel) {
        Matrix m = new Matrix();
        // The matrix holds only a rotation with no translation or scale, so any placement stays
        // with the base renderer; Matrix.setRotate takes the angle in degrees about the origin.
        m.setRotate(mCardEditor.getGroupRotation(pageModel.getGroupId()));
        return m;
    }
}
