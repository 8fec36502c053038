/*
 * Builds a postcard product preview. The preview render engine draws each side into its own
 * bitmap, and both are composited onto an offscreen bitmap, scaled, tilted and offset, which is
 * then drawn to the destination. The project lives in the preview engine, so setProject and
 * getProject delegate to it.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.ProgressCallback;

public class PPE_CewePostcard<PrjDocument extends ProjectDocument> extends PPE_Cewe {

	private       boolean     forceRedraw = false;
	private       IGraphics   mGraphics;
	private       IBitmap     mProductPreview;
	private final UIController mController;

	public PPE_CewePostcard( UIController controller, PRE_Cewe previewEngine ) {
		mGraphics = controller.getGraphicsForEngines();
		mEngineRenderPreview = previewEngine;
		mController = controller;
	}

	@Override
	public void render( ICanvas dst, int w, int h, ProgressCallback<Float> progressCallback ) {

		// One artwork drawer with transparent clipping serves both sides and is rebuilt on each
		// render.
		final ArtworkDrawer ad = new ArtworkDrawer( mController.getGraphicsForEngines(), mController.getCEWE().getModule( CWMResources.class ).getFactory(), 0.4f );
		ad.setClippingMode( IArtworkDrawer.ClippingMode.TRANSPARENT );

		// A new bitmap of the requested size is created and erased with color 0 on every call, so
		// no earlier frame remains.
		mProductPreview = mGraphics.createBitmap( w, h );
		mProductPreview.eraseColor( 0 );
		ICanvas canvas = mGraphics.createCanvas( mProductPreview );

		IPaint paint = dst.getGraphics().createPaint();
		paint.setAntiAlias( true );
		paint.setFilterBitmap( true );

		// Render the address side into its own bitmap
		final IBitmap addressBitmap = mGraphics.createBitmap( w, h );

		final ICanvas addresscanvas = mGraphics.createCanvas( addressBitmap );
		// This 0.65 scale about the centre stays in effect for both composites, and the later
		// translations are in scaled units. For example, with w=1000 the address card's shift of
		// -200 becomes about -130 screen pixels.
		canvas.scale( 0.65f, 0.65f, w / 2f, h / 2f );
		// Progress is split: the address side reports over 0 to 0.5 and the image side over 0.5 to
		// 1.
		mEngineRenderPreview.drawGroupPreview( addresscanvas, GroupId.AddressSide, w, h, ad, ComposedProgress.interval( progressCallback, 0f, 0.5f ) );

		// Rotate back by a few degrees
		canvas.save();
		// Save and restore keep this -4.2 degree tilt and up-left shift of a fifth of the size
		// from reaching the image-side composite.
		canvas.rotate( -4.2f, w / 2, h / 2 );
		canvas.translate( w * -0.2f, h * -0.2f );
		canvas.drawBitmap( addressBitmap, 0, 0, paint );
		canvas.restore();

		// Render the image side into its own bitmap
		final IBitmap imageBitmap = mGraphics.createBitmap( w, h );

		final ICanvas imgcanvas = mGraphics.createCanvas( imageBitmap );
		mEngineRenderPreview.drawGroupPreview( imgcanvas, GroupId.ImageSide, w, h, ad, ComposedProgress.interval( progressCallback, 0.5f, 1f ) );


		// Rotate 4.2 degrees
		canvas.save();
		canvas.rotate( 4.2f, w / 2, h / 2 );
		canvas.translate( w * 0.25f, h * 0.1f );

		// Drawn after the address card, so the image side lies on top where the two overlap.
		canvas.drawBitmap( imageBitmap, 0, 0, paint );
		canvas.restore();

		IPaint dst_paint = dst.getGraphics().createPaint();
		dst_paint.setAntiAlias( true );
		dst_paint.setFilterBitmap( true );

		dst.drawBitmap( mProductPreview, 0, 0, dst_paint );

	}

	public void setForceRedraw( boolean bval ) {
		forceRedraw = bval;
	}

	@Override
	public void setProject( CWProject cwProject ) {
		mEngineRenderPreview.setProject( cwProject );
	}

	public CWProject getProject() {
		return mEngineRenderPreview.getProject();
	}

	public void setPreviewRenderEngine( PRE_Cewe engineRenderPreview ) {
		mEngineRenderPreview = engineRenderPreview;
	}

	/**
	 * Returns the preview render engine.
	 *
	 * @return the preview render engine
	 */
	public PRE_Cewe getPreviewRenderEngine() {
		return mEngineRenderPreview;
	}

}
