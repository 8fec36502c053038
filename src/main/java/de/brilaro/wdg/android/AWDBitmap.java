/*
 * Wraps an Android Bitmap as a WDBitmap and pairs it with a WDYBitmapBuffer built at construction.
 * The buffer supplies bits per pixel, locked byte access and the alpha scan. Row and buffer sizes
 * are computed from bits per pixel and the bitmap's dimensions, while the colour-space id is fixed
 * at 0. destroy recycles the bitmap and sets a flag, which the other methods do not check.
 */
package de.brilaro.wdg.android;

import android.graphics.Bitmap;

import de.brilaro.android.bitmap.WDYBitmapBuffer;
import de.brilaro.wdg.WDBitmap;
import de.brilaro.wdg.WDColorspace;

import java.nio.ByteBuffer;

public class AWDBitmap implements WDBitmap {

   private boolean mDestroyed;
   private Bitmap mBitmap;
   private WDYBitmapBuffer mIBitmap;
   private int mCS;

   public AWDBitmap(Bitmap bitmap) {
      mBitmap = bitmap;
      mCS = 0;
      mIBitmap = WDYBitmapBuffer.createBitmapBuffer(mBitmap);

   }


   @Override
   public void eraseColor(int intARGB) {
      mBitmap.eraseColor(intARGB);
   }

   @Override
   public int getRowBytes() {
      // Example: 32 bits per pixel and width 100 give 32 * 100 / 8 = 400 bytes, computed without
      // any row padding.
      return getBitsPerPixel() * getWidth() / 8;
   }

   @Override
   public int getOccupiedBytes() {
      return getBufferSize();
   }

   @Override
   public int getBufferSize() {

      // Example: 400 bytes per row and height 50 give 20000 bytes.
      return getRowBytes() * getHeight();
   }

   @Override
   public int getWidth() {
      return mBitmap.getWidth();
   }

   @Override
   public int getHeight() {
      return mBitmap.getHeight();
   }

   @Override
   public int getColorSpace() {
      return mCS;
   }

   @Override
   public int getBitsPerPixel() {
      return mIBitmap.getBitsPerPixel();
   }

   @Override
   public boolean isDestroyed() {
      return mDestroyed;
   }

   @Override
   public void destroy() {
      // After recycle the Android bitmap can no longer be drawn or have its pixels read or
      // written, so the wrapper must not be used afterwards.
      mBitmap.recycle();
      mDestroyed = true;
   }


   @Override
   public ByteBuffer lockData() {

      // Access goes through the buffer created in the constructor; each locked buffer should be
      // handed back to unlockData.
      return mIBitmap.lockData();
   }

   @Override
   public void unlockData(ByteBuffer data) {
      mIBitmap.unlockData(data);
   }

   @Override
   public int getDataSource() {
      return mIBitmap.getDataSource();
   }

   public Bitmap getDelegate() {
      return mBitmap;
   }

   @Override
   @SuppressWarnings("deprecated")
   public WDColorspace getWDColorSpace() {
      // Maps the fixed id 0 through WDColorspace.fromId.
      return WDColorspace.fromId(mCS);
   }

   @Override
   public boolean containsTransparentPixels() {
      // checks the alpha channel (bits 24..31) for values below 255
      return mIBitmap.containsValueSmallerThan(255, 24);
   }
}
