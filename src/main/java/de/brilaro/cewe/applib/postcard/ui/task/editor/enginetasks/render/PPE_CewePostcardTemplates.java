/*
 * Renders a template preview of a postcard's image side only, through the preview render engine.
 * Before drawing, renderB marks every image-side area that carries an SVG, drawing, calendarium,
 * image or HTML abstraction for high-resolution rendering, then returns the engine's draw result.
 * render delegates to it and drops that result.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IPaint;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.ProgressCallback;

import java.util.Set;
import java.util.TreeSet;

public class PPE_CewePostcardTemplates<PrjDocument extends ProjectDocument> extends PPE_Cewe {
	private final UIController mController;

	public PPE_CewePostcardTemplates( UIController controller, PRE_Cewe previewEngine ) {
		mEngineRenderPreview = previewEngine;
		mController = controller;
	}

	/**
	 * Returns whatever drawGroupPreview reports. The artwork drawer is rebuilt on each call with
	 * transparent clipping.
	 */
	public boolean renderB( ICanvas dst, int w, int h, ProgressCallback<Float> progressCallback ) {
		final ArtworkDrawer ad = new ArtworkDrawer( mController.getGraphicsForEngines(), mController.getCEWE().getModule( CWMResources.class ).getFactory(), 0.4f );
		ad.setClippingMode( IArtworkDrawer.ClippingMode.TRANSPARENT );

		IPaint dst_paint = dst.getGraphics().createPaint();
		dst_paint.setAntiAlias( true );
		dst_paint.setFilterBitmap( true );

		// Inject the set of elements for which we must produce high resolution renderings
		final Group imageSide = mEngineRenderPreview.getData().getGroup( GroupId.ImageSide );
		// A TreeSet keeps the ids unique and sorted. The continue statements stop further checks
		// once one abstraction matches, so each area id is added at most once.
		final Set<String> elementsToDrawInHiResMode = new TreeSet<>();
		// Areas with none of the five abstractions are not added to the set.
		for( Area a: imageSide.getSortedAreas() ) {
			if( a.hasAbstraction(AreaSVG.class) ) {
				elementsToDrawInHiResMode.add( a.getId() );
				continue;
			}
			if( a.hasAbstraction(AreaDrawing.class) ) {
				elementsToDrawInHiResMode.add( a.getId() );
				continue;
			}
			if( a.hasAbstraction(AreaSVGCalendarium.class) ) {
				elementsToDrawInHiResMode.add( a.getId() );
				continue;
			}
			if( a.hasAbstraction(AreaImage.class) ) {
				elementsToDrawInHiResMode.add( a.getId() );
				continue;
			}
			if( a.hasAbstraction(AreaHtml.class) ) {
				elementsToDrawInHiResMode.add( a.getId() );
			}
		}
		// Handed to the engine before drawGroupPreview, so this render can use it.
		mEngineRenderPreview.setElementsToDrawInHighRes( elementsToDrawInHiResMode );

		return mEngineRenderPreview.drawGroupPreview( dst, GroupId.ImageSide, w, h, ad, progressCallback );
	}

	@Override
	public void render( ICanvas dst, int w, int h, ProgressCallback<Float> progressCallback ) {
		// The boolean from renderB is discarded because render returns void.
		renderB( dst, w, h, progressCallback );
	}
}
