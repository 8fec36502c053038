/*
 * Adapts Android's BitmapFactory to the ImageCodec interface, decoding streams but refusing to
 * encode. The decode that takes an IGraphics copies the decoded pixels into a bitmap of the same
 * size created by that IGraphics. The stream-only decode returns just the width and height.
 */
package de.brilaro.cewe.applib.core.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brilaro.wdg.EncodingException;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.codec.ImageCodec;

import java.io.InputStream;
import java.io.OutputStream;

public class AndroidBitmapFactoryCodec implements ImageCodec{
    @Override
    public IBitmap decode(IGraphics des, InputStream inputStream) {
        // Returns null when BitmapFactory cannot decode the stream or when the IGraphics cannot
        // create the target bitmap.
        Bitmap mainBitmap = BitmapFactory.decodeStream(inputStream);
        if (mainBitmap == null) {
            return null;
        }
        IBitmap toReturn = des.createBitmap(mainBitmap.getWidth(), mainBitmap.getHeight());
        if(toReturn == null){
            return null;
        }
        // lockData is paired with unlockData, so the target buffer is released right after the raw
        // pixel copy.
        mainBitmap.copyPixelsToBuffer(toReturn.lockData());
        toReturn.unlockData();
        return toReturn;
    }

    @Override
    public ImageInfo decode(InputStream inputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap mainBitmap = BitmapFactory.decodeStream(inputStream);
        if(mainBitmap == null){
            return null;
        }
        return new ImageInfo(mainBitmap.getWidth(), mainBitmap.getHeight());
    }

    @Override
    public void encode(IBitmap iBitmap, OutputStream outputStream, int i) throws EncodingException {
        // Every encode call fails, whatever the third argument, so writing images needs a
        // different codec.
        throw new EncodingException("Not supported");
    }
}
