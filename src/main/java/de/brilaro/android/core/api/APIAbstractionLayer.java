/*
 * Hides differences between Android API levels behind small interfaces so callers can use one code
 * path on any device. getAPI reads the running SDK level once per call and returns a matching
 * implementation. Impl8 extends Impl5 and Impl11 extends Impl8, so each of these keeps the older
 * behaviour and replaces only what its level adds. On the oldest levels the wrappers do nothing or
 * return null, so callers must check results such as thumbnails and region decoders.
 */
package de.brilaro.android.core.api;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.provider.MediaStore;

import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class APIAbstractionLayer extends API
{
	/**
	 * Each method either wraps a platform object or returns a fallback when the running level
	 * lacks the feature; the two directory constants are plain folder names usable as the type
	 * argument.
	 */
	public static interface APIAbstraction
	{
		public static final String DIRECTORY_CACHE = "cache";
		public static final String DIRECTORY_DOWNLOADS = "downloads";
		
		public HorizontalScrollView getHorizontalScrollView( android.widget.HorizontalScrollView hsx );
		public ScrollView getScrollView( android.widget.ScrollView sv);
		public Thumbnails getMediaStore_Images_Thumbnails();
		public File getExternalFilesDir( Context ctx, String type );
		public BitmapRegionDecoder getBitmapRegionDecoder( FileDescriptor fd, boolean isShareable ) throws IOException;
	}
	
	/**
	 * Only setScrollbarFadingEnabled is exposed, so callers can invoke it on any level; below
	 * ECLAIR the call has no effect.
	 */
	public static interface ScrollView
	{
		public void setScrollbarFadingEnabled( boolean enable );
	}
	
	public static interface HorizontalScrollView
	{
		public void setScrollbarFadingEnabled( boolean enable );
	}
	
	/**
	 * Example: a GINGERBREAD device gets Impl8, so thumbnails come from MediaStore and the
	 * external dir from Context, while getBitmapRegionDecoder still returns null.
	 */
	public static APIAbstraction getAPI (){
		// Only the listed levels pick a specific implementation; every newer level falls through
		// to APIAbstractionImpl11.
		switch( android.os.Build.VERSION.SDK_INT ){
			
			case android.os.Build.VERSION_CODES.BASE :
			case android.os.Build.VERSION_CODES.BASE_1_1 :
			case android.os.Build.VERSION_CODES.CUPCAKE :
			case android.os.Build.VERSION_CODES.DONUT :
				return new APIAbstractionImpl4();
			case android.os.Build.VERSION_CODES.ECLAIR :
			case android.os.Build.VERSION_CODES.ECLAIR_0_1 : 
			case android.os.Build.VERSION_CODES.ECLAIR_MR1 : 
				return new APIAbstractionImpl5();
			case android.os.Build.VERSION_CODES.FROYO :
			case android.os.Build.VERSION_CODES.GINGERBREAD :
			case android.os.Build.VERSION_CODES.GINGERBREAD_MR1 :
				return new APIAbstractionImpl8();
			case android.os.Build.VERSION_CODES.HONEYCOMB : 
				return new APIAbstractionImpl11();
		}
		// Any level not matched above, i.e. any level newer than HONEYCOMB, gets the HONEYCOMB
		// implementation.
		return new APIAbstractionImpl11();
	}
	
	/**
	 * Used up to DONUT, where scrollbar fading, thumbnails and region decoding are all stubbed
	 * out; only the external files directory is produced, built by hand.
	 */
	private static class APIAbstractionImpl4 implements APIAbstraction
	{
		@Override
		public HorizontalScrollView getHorizontalScrollView(
				android.widget.HorizontalScrollView hsx )
		{
			return new HorizontalScrollView(){
				
				@Override
				public void setScrollbarFadingEnabled( boolean enable )
				{
				}
			};
		}

		@Override
		public ScrollView getScrollView( android.widget.ScrollView sv )
		{
			
			return new ScrollView()
			{
				@Override
				public void setScrollbarFadingEnabled( boolean enable )
				{
				}
			};
		}

		@Override
		public Thumbnails getMediaStore_Images_Thumbnails()
		{
			return new Thumbnails()
			{
				@Override
				public Bitmap getThumbnail( ContentResolver cr, long origId, int kind, BitmapFactory.Options options )
				{
					// Callers on these levels always get null and must handle a missing thumbnail.
					return null;
				}
			};
		}

		@Override
		public File getExternalFilesDir( Context ctx, String type )
		{
			return getExternalWrap(ctx, type);
		}
		
		/**
		 * Builds Android/data/&lt;package&gt;/&lt;type&gt; on the external storage and tries to create it.
		 */
		protected static File getExternalWrap( Context ctx, String type )
		{
			File sdcard = Environment.getExternalStorageDirectory();
			
			String packageName = ctx.getPackageName();
			sdcard = new File(sdcard, "Android/data");
			sdcard = new File(sdcard, packageName);
			sdcard = new File(sdcard, type);
			
			if (!sdcard.exists())
			{
				UtilFile.mkDirs( sdcard );
			}
			
			// Existence is checked again because the result of mkDirs is not used; on failure only
			// a warning is logged and the path is still returned, so the File may not exist.
			if (!sdcard.exists())
			{
				Log.w(APIAbstractionImpl4.class, "can't create ExternalfilesDir " +sdcard );
			}
			
			return sdcard;
		}

		@Override
		public BitmapRegionDecoder getBitmapRegionDecoder(
				FileDescriptor fd, boolean isShareable )
		{
			// Null means region decoding is unavailable, so callers must fall back to decoding
			// whole bitmaps.
			return null;
		};
	}
	
	/**
	 * Impl5 does not extend Impl4, so it reaches the hand-built external directory through the
	 * static getExternalWrap call.
	 */
	private static class APIAbstractionImpl5 implements APIAbstraction
	{
		@Override
		public HorizontalScrollView getHorizontalScrollView(
				final android.widget.HorizontalScrollView hsx )
		{
			return new HorizontalScrollView(){
				
				@Override
				public void setScrollbarFadingEnabled( boolean enable )
				{
					hsx.setScrollbarFadingEnabled(enable);
				}
			};
		}

		@Override
		public ScrollView getScrollView( final android.widget.ScrollView sv )
		{
			
			return new ScrollView()
			{
				@Override
				public void setScrollbarFadingEnabled( boolean enable )
				{
					sv.setScrollbarFadingEnabled(enable);
				}
			};
		}

		@Override
		public Thumbnails getMediaStore_Images_Thumbnails()
		{
			return new Thumbnails()
			{
				@Override
				public Bitmap getThumbnail( ContentResolver cr, long origId, int kind, BitmapFactory.Options options )
				{
					return MediaStore.Images.Thumbnails.getThumbnail(cr, origId, kind, options);
				}
			};
		}

		@Override
		public File getExternalFilesDir( Context ctx, String type )
		{
			return APIAbstractionImpl4.getExternalWrap(ctx, type);
		}
		
		@Override
		public BitmapRegionDecoder getBitmapRegionDecoder(
				FileDescriptor fd, boolean isShareable ) throws IOException
		{
			// Impl8 inherits this, so region decoding stays null below HONEYCOMB.
			return null;
		}
	}
	
	private static class APIAbstractionImpl8 extends APIAbstractionImpl5
	{
		@Override
		public File getExternalFilesDir( Context ctx, String type )
		{
			// The type names a folder in the app's external files directory, as getExternalWrap
			// appends it.
			return ctx.getExternalFilesDir(type);
		}
	}
	
	/**
	 * Used for HONEYCOMB and every newer level, adding a real region decoder on top of Impl8.
	 */
	private static class APIAbstractionImpl11 extends APIAbstractionImpl8
	{
		@Override
		public BitmapRegionDecoder getBitmapRegionDecoder(
				final FileDescriptor fd, final boolean isShareable ) throws IOException
		{
			return new BitmapRegionDecoder()
			{
				// The field initializer runs when the wrapper is created, so any IOException from
				// newInstance surfaces from getBitmapRegionDecoder itself rather than on the first
				// decode.
				@SuppressLint("NewApi")
				private android.graphics.BitmapRegionDecoder brd = android.graphics.BitmapRegionDecoder.newInstance(fd, isShareable);
				
				@Override
				public void recycle()
				{
					brd.recycle();
				}
				
				@Override
				public Bitmap decodeRegion( Rect rect, BitmapFactory.Options options )
				{
					return brd.decodeRegion(rect, options);
				}
			};
		};
	}
	
	/**
	 * The constants follow the values of the EXIF Orientation tag, from 1 for normal to 8 for
	 * rotate 270, with 0 for undefined.
	 */
	public static interface ExifInterface
	{
		public static final int    ORIENTATION_FLIP_HORIZONTAL = 2;

		public static final int    ORIENTATION_FLIP_VERTICAL   = 4;

		public static final int    ORIENTATION_NORMAL          = 1;

		public static final int    ORIENTATION_ROTATE_180      = 3;

		public static final int    ORIENTATION_ROTATE_270      = 8;

		public static final int    ORIENTATION_ROTATE_90       = 6;

		public static final int    ORIENTATION_TRANSPOSE       = 5;

		public static final int    ORIENTATION_TRANSVERSE      = 7;

		public static final int    ORIENTATION_UNDEFINED       = 0;

		public static final String TAG_ORIENTATION             = "Orientation";

		public byte[] getThumbnail();
		public String getAttribute( String key );
		public int getAttributeInt( String key, int defaultValue );
	}
	
	/**
	 * recycle releases the wrapped platform decoder; after it, decodeRegion should not be called.
	 */
	public static interface BitmapRegionDecoder
	{
		public void recycle();
		public Bitmap decodeRegion( Rect rect, BitmapFactory.Options options);
	}
	
	/**
	 * Same signature as MediaStore.Images.Thumbnails.getThumbnail, so Impl5 can forward arguments
	 * unchanged.
	 */
	public static interface Thumbnails
	{
		public Bitmap getThumbnail( ContentResolver cr, long origId, int kind, BitmapFactory.Options options );
	}
}
