/*
 * A project check view for cards that gives the base view a card adapter and a card renderer, both
 * built around a CardEditor. The editor is cached in a field. The first lookup borrows the editor
 * of the card editor screen when that screen is current, and a new editor is built when none is
 * cached or the cached one edits a different document than the project's current model. Both
 * factory methods go through the same lookup, so for one project the adapter and the renderer get
 * the same editor instance.
 */
package de.brilaro.cewe.applib.card.ui.task.prjcheck.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.card.ui.task.editor.UIS_EditorCard;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.PageModel;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.PPMRenderer;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.PageModelAdapter;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.ViewProjectCheck;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.project.CWProject;

import java.util.List;

import std.annotations.NotInMain;

public class ViewProjectCheckCard extends ViewProjectCheck {


    public ViewProjectCheckCard(Context context) {
        super(context);
    }

    public ViewProjectCheckCard(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewProjectCheckCard(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private  CardEditor mCardEditor;
    /**
     * Annotated NotInMain because it reads the project's model and may construct a CardEditor from
     * the resource factory.
     */
    @NotInMain
    protected CardEditor getCardEditor(CWProject cwProject) {
        UIController controller = UIController.getInstance(getContext());
        // The cast requires the project's model to hold a ProjectDocumentCard; any other model
        // type fails here with a ClassCastException.
        ProjectDocumentCard document = (ProjectDocumentCard) cwProject.getModel().get();
        if(mCardEditor == null && controller.getCurrentUIS() instanceof UIS_EditorCard){
            // view is added inside of a Editor View where we already have a CardEditor, so take this one instead
            // of creating a new one.
            mCardEditor = ((UIS_EditorCard)controller.getCurrentUIS()).getCardEditor();
        }
        // The comparison is by identity. An editor, whether borrowed or cached, is kept only if it
        // edits exactly this document object; otherwise a fresh one replaces it, so an editor for
        // another project is never reused.
        if(mCardEditor == null || mCardEditor.getDocument() != document){
            mCardEditor = new CardEditor(controller.getCEWE().getModule(CWMResources.class).getFactory(), document);
        }
        return mCardEditor;
    }

    @Override
    protected PageModelAdapter createPageModelAdapter(CWProject cwProject, List<PageModel> pageModels) {
        // The adapter is built with the same getCardEditor call the renderer uses, so both read
        // orientation and rotation from one editor.
        return new PageModelAdapterCard(getContext(), cwProject, pageModels, getCardEditor(cwProject));
    }

    @Override
    protected PPMRenderer createRenderer(CWProject cwProject) {
        return new PPMRendererCard(getContext(), cwProject, getCardEditor(cwProject));
    }
}
