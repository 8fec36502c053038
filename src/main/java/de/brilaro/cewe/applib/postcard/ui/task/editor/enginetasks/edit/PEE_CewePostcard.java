/*
 * Postcard edit engine built on PEE_Cewe. Backgrounds go to the PostcardEditor in a background
 * task, with a rotation opposing the project orientation. Empty-area lookup prefers the stamp
 * image area on the address side. Text areas left empty by a new layout get the postcard text
 * style, and project rotation stays off.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor.enginetasks.edit;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.postcard.PostcardEditor;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.BackgroundRotation;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.List;
import java.util.concurrent.Callable;

public class PEE_CewePostcard extends PEE_Cewe {
	/**
	 * Used by setBackground to store the production background; set once in the constructor.
	 */
	private PostcardEditor mPostcardEditor;

	public PEE_CewePostcard( UIController controller, ImageController mImageControler, int lowresImgHeight, float previewPixelPerPt, AreaHelper areaHelper,
							   PostcardEditor postcardEditor, SnapController snapController, ImagePreviewsCallbacks imgPrev ) {
		super( controller, AndroidGraphics.getInstance(), mImageControler, lowresImgHeight, previewPixelPerPt, areaHelper, snapController, imgPrev );
		mPostcardEditor = postcardEditor;
	}

	@Override
	protected ListenableFuture<List<String>> setBackground( final Object background, final RectF renderingRect ) {
		// GCD.submit runs the work as a named task, and the returned future yields the ids of the
		// areas the change touched.
		return GCD.submit( "setBackground", new Callable<List<String>>() {
			@Override
			public List<String> call() throws Exception {
				UtilWDYPPM.Orientation orientation = getProjectOrientation();
				BackgroundRotation backgroundRotation = BackgroundRotation.R0;
				// Undoes the project orientation. For example, ROT_PLUS_90 maps to R270, so 90
				// plus 270 makes a full turn; ROT_MINUS_90 maps to R90, and any unlisted
				// orientation keeps R0.
				switch( orientation ) {
					case ROT_PLUS_90:
						backgroundRotation = BackgroundRotation.R270;
						break;
					case ROT_MINUS_90:
						backgroundRotation = BackgroundRotation.R90;
						break;
					case ROT_180:
						backgroundRotation = BackgroundRotation.R180;
						break;
					default:
						// do nothing
				}

				// The background must be an AbsAdapterBackgrounds.IBackground or the cast throws.
				// Only its URI is passed on, together with the current group id.
				final List<String> changedAreaIds = mPostcardEditor.setProductionBackground( mPrjGroupId, ((AbsAdapterBackgrounds.IBackground) background).getUri(), backgroundRotation );
				return changedAreaIds;
			}
		} );
	}

	/**
	 * Test for the empty stamp area on the address side first, if not take default
	 */
	@Override
	protected Area getEmptyArea( SelectionFilterArea filter ) {
		// The stamp area is preferred only if the filter's first area type is Image, the address
		// side is shown and the stamp id is not blocked. If the stamp's image abstraction is not
		// empty, the default search runs instead.
		if( (filter.getAreaTypes()[0] == AreaType.Image)
				&& ( getProjectGroupId() == GroupId.AddressSide ) && !filter.isIdBlocked( UID.STAMP_USERAREA ) ) {
			Area a = getData().getArea( UID.STAMP_USERAREA );
			if( a.getAbstraction(AreaImage.class).isEmpty() ) { return a; }
		}

		return super.getEmptyArea( filter );
	}

	@Override
	protected String[] setLayout( Template template, final RectF renderingRect ) {
		// set all empty text areas set by setLayout to the default postcard style
		String[] set = super.setLayout( template, renderingRect );
		ProjectDocument mDoc = (ProjectDocument) mProject.getModel().get();

		for( String a: set ) {

			// Only empty HTML text areas among those the layout set are restyled; filled text
			// keeps its formatting and non-text areas are skipped.
			if( mDoc.getArea( a ).hasAbstraction(AreaHtml.class) ) {  // check if area is text
				AreaHtml html = mDoc.getArea( a ).getAbstraction( AreaHtml.class);
				if( html.isEmpty() ) {  // if area is empty restore default styles
					PostcardEditor.applyPostcardStyleText( html, null );
				}
			}
		}
		return set;
	}

	/**
	 * Project rotation is always disabled for the postcard engine.
	 */
	@Override
	protected boolean isApplyProjectRotationEnabled( Area a ) {
		return false;
	}

}
