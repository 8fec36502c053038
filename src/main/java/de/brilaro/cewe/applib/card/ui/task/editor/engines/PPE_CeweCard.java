/*
 * Renders a preview of the card's front exterior group. render builds a card artwork drawer at a
 * fixed scale, points the shared render engine at that group and its orientation, and rotates the
 * canvas by the editor's group rotation before the engine draws. The project is bound to the
 * render engine once, in the constructor, and render relies on that binding.
 */
package de.brilaro.cewe.applib.card.ui.task.editor.engines;

import com.brilaro.wdg.ICanvas;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.lang.ProgressCallback;

public class PPE_CeweCard extends PPE_Cewe
{
    private final UIController         mController;
    private       PRE_Cewe             mRenderEngine;
    private       CardEditor           mCardEditor;
    private ProjectDocumentCard mProject;

    public PPE_CeweCard(UIController uiCtrl, PRE_Cewe renderEngine, CWProject<ProjectDocumentCard> project, CardEditor cardEditor)
    {
        mController = uiCtrl;
        mRenderEngine = renderEngine;
        mCardEditor = cardEditor;
        mProject = project.getModel().get();

        mRenderEngine.setProject( project );
    }

    @Override
    public void render(ICanvas canvas, int width, int height, ProgressCallback<Float> progressCallback)
    {
        // The preview always shows the front exterior group.
        GroupId topGroupId = GroupId.Exterior_Front0;

        final float scale = .4f;

        ArtworkDrawer artwork =	new ArtworkDrawerCard(
                mController.getGraphicsForEngines(),
				mController.getCEWE().getModule(CWMResources.class).getFactory(),
                scale, mProject, topGroupId
        );
        artwork.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);

        int groupRotation = mCardEditor.getGroupRotation(topGroupId);
        // The artwork drawer gets rotation 0 because the rotation is applied to the canvas further
        // down instead.
        artwork.setProjectGroup(topGroupId, 0);

        mRenderEngine.setProjectGroupId( topGroupId );
        mRenderEngine.setProjectOrientation(UtilWDYPPM.Orientation.getOrientation(groupRotation));

    	// The matching restore sits in finally, so the translate and rotate are undone even if
    	// drawing throws.
    	canvas.save();
    	
    	try
    	{
	    	int preWidth = width;
	    	int preHeight = height;
	    	
	    	// Translating before rotating keeps the rotated content inside the canvas. For 90 and
	    	// 270 degrees the preview size is swapped, so a 300×200 canvas at 90 degrees draws a
	    	// 200×300 preview. Any angle other than 0, 90, 180 or 270 gives a 0×0 preview.
	    	switch( groupRotation )
	    	{
	    		case 0:
	    			break;
	    		case 90:
	    			canvas.translate(width, 0);
	    			preWidth = height;
	    			preHeight = width;
	    			break;
	    		case 180:
	    			canvas.translate(width, height);
	    			preWidth = width;
	    			preHeight = height;
	    			break;
	    		case 270:
	    			canvas.translate(0, height);
	    			preWidth = height;
	    			preHeight = width;
	    			break;
	    		default:
	    			preWidth = 0;
	    			preHeight = 0;
	    	}
	    	
    		canvas.rotate(groupRotation);
    		
    		mRenderEngine.drawGroupPreview(canvas, topGroupId, preWidth, preHeight,	artwork, progressCallback);
    	}
    	finally 
    	{
    		canvas.restore();
    	}
    }
}
