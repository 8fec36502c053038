/*
 * Represents one stroke as pen settings plus an ordered list of curves, and turns them into a
 * single drawable path. It reads and writes them in a big-endian form: an 8-byte header of marker
 * and curve count, then the pen settings, then each curve in order. Transforms and bounds queries
 * are forwarded to every curve.
 */
package de.brilaro.wacom.model;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public class Stroke
{
   private PenSettings pen;
   private ArrayList<Curve> curves;

   public Stroke()
   {
      pen = new PenSettings();
      curves = new ArrayList<Curve>();
   }

   /**
    * Copies the pen settings and the curve list, but the curve objects themselves are shared with
    * the caller's collection.
    */
   public Stroke( PenSettings p, Collection<Curve> c )
   {
      pen = new PenSettings( p );
      curves = new ArrayList<Curve>( c );
   }
   
   /**
    * Returns the live list, so changes made through it alter this stroke.
    */
   public List<Curve> curves()
   {
      return curves;
   }
   
   public PenSettings pen()
   {
      return pen;
   }
  
   /**
    * All curves go into one path, and each opens its own subpath at its start point.
    */
   public IPath createPath( IGraphics g )
   {
      IPath p = g.createPath();
      for (Curve c : curves)
      {
         c.addToPath( p );
      }
      return p;
   }
   
   public void writeToStream( OutputStream out )
      throws IOException
   {
      byte[] memory = new byte[64];
      ByteBuffer buf = ByteBuffer.wrap(memory);
      buf.order(ByteOrder.BIG_ENDIAN);
      
      buf.putInt(0x5720_e001);
      buf.putInt(curves.size());
      out.write(buf.array(), 0, buf.position());
      
      pen.writeToStream(out);
      
      Logger.getAnonymousLogger().fine("Writing "+curves.size()+" curves");
      for (Curve c: curves)
      {
         c.writeToStream(out);
      }
   }
   
   public void readFromStream( InputStream in )
      throws Exception
   {
      byte[] memory = new byte[64];
      ByteBuffer buf = ByteBuffer.wrap(memory);
      buf.order(ByteOrder.BIG_ENDIAN);

      // One read call must deliver all 8 header bytes. When called from Drawing.readFromStream,
      // the wrapped stream fills the request unless the stream ends.
      int numRead = in.read(memory, 0, 8);
      if (numRead != 8) throw new IOException("Unexpected EOS");
      int magix = buf.getInt();
      int numCurves = buf.getInt();
      
      // Checked after the header is consumed but before the curves are cleared, so a bad marker
      // leaves this stroke's curves intact.
      if (magix != 0x5720_e001) throw new Exception("Bad stroke magix.");
      
      curves.clear();
      
      // The pen settings sit between the header and the curves, matching the write order.
      pen.readFromStream( in );

      Logger.getAnonymousLogger().fine("Reading "+numCurves+" curves");
      for (int i=0; i<numCurves; ++i)
      {
         Curve c = new Curve();
         c.readFromStream(in);
         curves.add(c);
      }
   }

   void scale( float factor )
   {
	   for (Curve c: curves) c.scale(factor);
   }

   void applyMatrix( IMatrix matrix )
   {
	   for (Curve c: curves) c.applyMatrix(matrix);
   }

   void minmax( PointF pmin, PointF pmax )
 {
	   for (Curve c: curves) c.minmax(pmin, pmax);
  }

}
