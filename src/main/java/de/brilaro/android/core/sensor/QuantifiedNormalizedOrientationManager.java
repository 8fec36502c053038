/*
 * Works out how the camera image is turned relative to the current screen rotation and sorts the
 * result into four portrait and landscape constants. The constructor reads the mounting angle and
 * facing of camera 0 once, or assumes values when no camera info is available, and keeps the
 * default display. Each call to getNormalizedDegrees reruns invalidate against the display's
 * current rotation, so results follow screen turns without the caller refreshing anything.
 * getOrientation and toString build on it.
 */
package de.brilaro.android.core.sensor;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.UIProperties;

public class QuantifiedNormalizedOrientationManager {

	public static final int ORIENTATION_PORTRAIT_NORMAL = 1;
	
	public static final int ORIENTATION_PORTRAIT_INVERTED = 2;
	
	public static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
	
	public static final int ORIENTATION_LANDSCAPE_INVERTED = 4;
	
	private Display mDisplay;
	private Context mContext;
	
	private int mCamToNormalOrientation;
	private boolean mFrontFacing;
	
	private int mNormalizedDegrees;
	
	public QuantifiedNormalizedOrientationManager(Context ctx) {
		mContext=ctx;
		
		//find the first camera
		
		int numberOfCameras = API.SDK_CURRENT>=9 ? Camera.getNumberOfCameras() : 0;
		// Camera.getNumberOfCameras and getCameraInfo exist only from API level 9, so older
		// devices, and devices reporting no camera, fall through to the assumed values.
		boolean numberOfCamerasNotZero = numberOfCameras>=1;
		if(numberOfCamerasNotZero && API.SDK_CURRENT>=9){
		CameraInfo camInfo = new CameraInfo();
		Camera.getCameraInfo(0, camInfo);
		
		mFrontFacing = camInfo.facing == CameraInfo.CAMERA_FACING_FRONT;
		mCamToNormalOrientation = camInfo.orientation;
		}else{
			mFrontFacing= true;
			// Assumed mounting angle when no camera info is available: 270 degrees on tablets, 90
			// otherwise.
			mCamToNormalOrientation = UIProperties.IsScreenTablet()?270:90;
		}
		
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		mDisplay = wm.getDefaultDisplay();
	}
	
	private void invalidate(){
//		Calculate normalizedDegrees of cam
		int surfaceDegrees = getSurfaceDegrees();
		// Front camera example: mounting 270 with the display at 90 gives (270+90)%360 = 0, and
		// the mirror step gives (360-0)%360 = 0. The final %360 keeps 0 from becoming 360.
		if(mFrontFacing){
			//In mirror, the camera looks like it turns onto the same direction as the display
			int degrees = (mCamToNormalOrientation + surfaceDegrees) % 360;
	        mNormalizedDegrees = (360 - degrees) % 360;  // compensate the mirror
		}else{
			// Back camera: the display angle is subtracted, and adding 360 keeps the value
			// non-negative. For example, mounting 90 with the display at 270 gives
			// (90-270+360)%360 = 180.
			mNormalizedDegrees = (mCamToNormalOrientation - surfaceDegrees + 360) % 360;
		}
	}
	
	public int getSurfaceRotation(){
		return mDisplay.getRotation();
	}
	
	/**
	 * 
	 * @return The current surface rotation in degrees
	 */
	public int getSurfaceDegrees(){
		// Any rotation value outside the four Surface constants yields 0.
		int surfaceDegrees = 0;
	    switch (getSurfaceRotation()) {
	    case Surface.ROTATION_0: 
	    	surfaceDegrees = 0; 
	    break;
	    case Surface.ROTATION_90: 
	    	surfaceDegrees = 90; 
	    	break;
	    case Surface.ROTATION_180: 
	    	surfaceDegrees = 180; 
	    	break;
	    case Surface.ROTATION_270: 
	    	surfaceDegrees = 270; 
	    break;
	    }
	    return surfaceDegrees;
	}
	
	/**
	 * This is quantified normalised value
	 * @return the normalized degrees of the camera
	 */
	public int getNormalizedDegrees(){
		invalidate();
		return mNormalizedDegrees;
	}
	
	public int getOrientation(){
		int orient = -1;
		switch(getNormalizedDegrees()){
		case 0:
			orient = ORIENTATION_LANDSCAPE_NORMAL;
			break;
		case 90:
			orient = ORIENTATION_PORTRAIT_NORMAL;
			break;
		case 180:
			orient = ORIENTATION_LANDSCAPE_INVERTED;
			break;
		case 270:
			orient= ORIENTATION_PORTRAIT_INVERTED;
			break;
		default:
			// Any result that is not a multiple of 90 ends here. With the four surface angles,
			// that takes a mounting angle that is not itself a multiple of 90.
			throw new InternalError();
		}		
		return orient;
	}
	
	@Override
	public String toString() {
		String orientStr=null;
		switch(getOrientation()){
		case ORIENTATION_LANDSCAPE_INVERTED:
			orientStr = "ORIENTATION_LANDSCAPE_INVERTED";
			break;
		case ORIENTATION_LANDSCAPE_NORMAL:
			orientStr = "ORIENTATION_LANDSCAPE_NORMAL";
			break;
		case ORIENTATION_PORTRAIT_INVERTED:
			orientStr = "ORIENTATION_PORTRAIT_INVERTED";
			break;
		case ORIENTATION_PORTRAIT_NORMAL:
			orientStr = "ORIENTATION_PORTRAIT_NORMAL";
			break;
		default:
			throw new InternalError();
		}	
		// getNormalizedDegrees runs again here and re-reads the display rotation after
		// getOrientation has already done so.
		return "Surface.degree="+getSurfaceDegrees()+", normalizedDegrees="+getNormalizedDegrees()+", orientation="+orientStr;
	}
}
