/*
 * Holds the strokes of a drawing together with its width and height, draws them on a canvas, and
 * reads and writes them in a big-endian binary form. The stream starts with a 16-byte header of
 * marker, stroke count, width and height, followed by each stroke's own serialized form. rescale,
 * applyMatrix and findBoundaries pass work down to every stroke, which passes it on to its curves.
 * The synchronized methods share one lock on the drawing, but the stroke list accessors do not
 * take it.
 */
package de.brilaro.wacom.model;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class Drawing
{

   private ArrayList<Stroke> strokes = new ArrayList<Stroke>();
   private int width = 0;
   private int height = 0;

   public boolean isEmpty()
   {
      return strokes.isEmpty();
   }

   public void addStroke( Stroke s )
   {
      strokes.add(s);
   }

   /**
    * Returns null on an empty drawing rather than throwing.
    */
   public Stroke popLastStroke()
   {
      if (strokes.isEmpty()) return null;
      Stroke last = strokes.get(strokes.size() - 1);
      strokes.remove(strokes.size() - 1);
      return last;
   }

   /**
    * Returns the live list, not a copy, so changes made through it bypass the drawing's lock.
    */
   public ArrayList<Stroke> getStrokes()
   {
      return strokes;
   }

   /**
    * The given list is used as is, without copying.
    */
   public void setStrokes( ArrayList<Stroke> strokes )
   {
      this.strokes = strokes;
   }

   public synchronized void draw( ICanvas c )
   {
      for (Stroke s : strokes)
      {
         // A new paint and a new path are built for each stroke from the canvas's graphics on
         // every draw.
         IPaint paint = s.pen().createPaint( c.getGraphics() );
         c.drawPath( s.createPath(c.getGraphics()), paint);
      }
   }

   public synchronized void writeToStream( OutputStream out )
      throws IOException
   {
      byte[] memory = new byte[64];
      ByteBuffer buf = ByteBuffer.wrap( memory );
      buf.order( ByteOrder.BIG_ENDIAN );

      buf.putInt( 0xd241_ee01 );
      buf.putInt( strokes.size() );
      buf.putInt( width );
      buf.putInt( height );

      out.write( buf.array(), 0, buf.position() );
      for (Stroke s : strokes)
      {
         s.writeToStream( out );
      }
   }

   public synchronized void readFromStream( final InputStream in )
      throws Exception
   {
      // reads until the requested count is filled or the stream ends
      InputStream input = new InputStream()
      {

         @Override
         public int read()
            throws IOException
         {
            return in.read();
         }

         @Override
         public int read( byte[] buffer, int offset, int count )
            throws IOException
         {
            int toread = count;
            while (toread > 0)
            {
               int bytes = in.read(buffer, offset, toread);
               // At end of stream, the bytes already read are dropped and -1 is returned, which
               // the callers treat as a short read.
               if (bytes < 0) return bytes;
               toread = toread - bytes;
               offset += bytes;
            }
            return count;
         }
      };

      byte[] memory = new byte[64];
      ByteBuffer buf = ByteBuffer.wrap( memory );
      buf.order( ByteOrder.BIG_ENDIAN );

      int numRead = input.read( buf.array(), 0, 16 );

      // Fewer than 16 header bytes means the stream ended early.
      if (numRead != 16) throw new IOException( "Unexpected EOF" );

      int magix = buf.getInt();
      int numStrokes = buf.getInt();
      width = buf.getInt();
      height = buf.getInt();

      // Width and height are assigned before the marker check, so a bad marker still overwrites
      // them while the strokes are kept.
      if (magix != 0xd241_ee01) throw new Exception( "Bad drawing magix." );

      strokes.clear();

      for (int i = 0; i < numStrokes; ++i )
      {
         Stroke s = new Stroke();
         s.readFromStream( input );
         strokes.add( s );
      }
   }

   public int getWidth()
   {
      return width;
   }

   public int getHeight()
   {
      return height;
   }

   /**
    * Scales uniformly by the smaller ratio so the drawing fits both targets; for example, 200×100
    * into 100×100 gives factor min(0.5, 1.0) = 0.5 and a size of 100×50. A drawing with no size
    * yet simply adopts the target.
    */
   public synchronized void rescale( int targetWidth, int targetHeight )
   {
      if (targetWidth <= 0 || targetHeight <= 0)
         throw new IllegalArgumentException( "Negative or zero drawing-dimensions" );
      if (width == 0 || height == 0)
      {
         width = targetWidth;
         height = targetHeight;
      }
      else
      {
         float factor = Math.min( 1.0f * targetWidth / width, 1.0f * targetHeight / height );
         if (factor == 1) return;
         
         // The compound assignment truncates to int, so a width of 101 scaled by 0.5 becomes 50.
         width *= factor;
         height *= factor;

         for (Stroke s : strokes)
         {
            s.scale( factor );
         }
      }
   }

   public synchronized void applyMatrix( IMatrix matrix )
   {
      for (Stroke s : strokes) {
         s.applyMatrix( matrix );
      }
   }

   public synchronized void findBoundaries( PointF pmin, PointF pmax )
   {
      if (isEmpty()) {
         pmin.set( 0, 0 );
         pmax.set( 0, 0 );
      }
      else
      {
         // Seeded with extreme values so the first point replaces them. If no stroke has any
         // curve, the bounds stay at these values.
         pmin.set( Float.MAX_VALUE, Float.MAX_VALUE );
         pmax.set( -Float.MAX_VALUE, -Float.MAX_VALUE );

         for (Stroke s : strokes)
         {
            s.minmax( pmin, pmax );
         }
      }
   }

}
