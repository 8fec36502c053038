/*
 * Models one curve as a start point followed by cubic Bézier segments, each stored as three
 * points, and turns it into path commands, a binary stream form and transformed geometry.
 * writeToStream and readFromStream share one big-endian layout: a marker int, the segment count,
 * the start point, then three points per segment, with each point written as two floats. scale,
 * applyMatrix and minmax change or inspect the points in place and are reached through Stroke.
 */
package de.brilaro.wacom.model;

import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.logging.Logger;

public class Curve
{
   /**
    * Markers that open a serialized curve. readFromStream rejects any other value.
    */
   enum Magix
   {
      CURVE_HEADER_V1(0xc2ec_2e01);
      
      private int marker;
      
      Magix(int cmarker )
      {
         marker = cmarker;
      }

      public int getMarker( )
      {
         return marker;
      }
    
   }

   /**
    * Package-visible and changed in place by scale, applyMatrix and setStartPoint. readFromStream
    * replaces the object instead.
    */
   PointF startPoint = new PointF(0, 0);
   /**
    * Each array holds exactly three points: two control points and then the segment's end point.
    */
   ArrayList<PointF[]> controlPoints = new ArrayList<PointF[]>();

   public void setStartPoint( PointF startPoint )
   {
      // Copies the coordinates, so later changes to the caller's point do not affect this curve.
      this.startPoint.set(startPoint.x, startPoint.y);
   }

   public void addCubic( float x1, float y1, float x2, float y2, float x3, float y3 )
   {
      PointF p1 = new PointF(x1, y1);
      PointF p2 = new PointF(x2, y2);
      PointF p3 = new PointF(x3, y3);
      
      PointF[] points = {p1, p2, p3};
      controlPoints.add(points);
   }

   /**
    * Starts a new subpath at the start point, then appends one cubic per segment in insertion
    * order.
    */
   public void addToPath( IPath path )
   {
      path.moveTo(startPoint.x, startPoint.y);
      for (PointF[] points: controlPoints)
      {
         path.cubicTo(points[0].x, points[0].y, points[1].x, points[1].y, points[2].x, points[2].y);
      }
   }
   
   /**
    * Writes 8 bytes per point. buf must be at position 0 on entry and is rewound afterwards for
    * the next write.
    */
   private void writePoint( OutputStream out, ByteBuffer buf, PointF p )
      throws IOException
   {
      buf.putFloat(p.x);
      buf.putFloat(p.y);
      out.write(buf.array(), 0, buf.position());
      buf.rewind();
   }
   
   /**
    * The output is 16 bytes plus 24 per segment; two segments give 8 + 8 + 48 = 64 bytes.
    */
   public void writeToStream( OutputStream out )
      throws IOException
   {
      byte[] memory = new byte[64];
      ByteBuffer buf = ByteBuffer.wrap(memory);
      buf.order(ByteOrder.BIG_ENDIAN);
      
      buf.putInt(Magix.CURVE_HEADER_V1.getMarker());
      // This count is of segments, not points, and readFromStream reads three points for each.
      buf.putInt(controlPoints.size());
      out.write(buf.array(), 0, buf.position());
      buf.rewind();
      
      writePoint( out, buf, startPoint);
      
      Logger.getAnonymousLogger().fine("Writing "+controlPoints.size()+" points");
      for (PointF[] points: controlPoints)
      {
         for (int i=0; i<3; ++i)
         {
            writePoint(out, buf, points[i]);
         }
      }
   }
   
   /**
    * Loops because a single read may return fewer bytes than asked. If the stream ends before
    * count bytes arrive, it throws.
    */
   private static void readFully( InputStream in, byte[] buffer, int count )
      throws IOException
   {
      int offset = 0;
      while (offset < count)
      {
         int bytes = in.read(buffer, offset, count - offset);
         if (bytes < 0) throw new IOException("Unexpected EOS");
         offset += bytes;
      }
   }
   
   private PointF readPoint( InputStream in, ByteBuffer buf )
      throws IOException
   {
      // Fills the first 8 bytes of the backing array directly, so buf must be at position 0 for
      // the two getFloat calls to read them.
      readFully(in, buf.array(), 4 * 2);
      float x = buf.getFloat();
      float y = buf.getFloat();
      buf.rewind();
      
      return new PointF(x, y);
   }
   
   public void readFromStream( InputStream in )
      throws Exception
   {
      byte[] memory = new byte[64];
      ByteBuffer buf = ByteBuffer.wrap(memory);
      buf.order(ByteOrder.BIG_ENDIAN);
      
      readFully(in, memory, 4);
      int magix = buf.getInt();
      buf.rewind();
      // Checked before anything is cleared, so a bad marker leaves the curve unchanged.
      if (magix != Magix.CURVE_HEADER_V1.getMarker()) throw new Exception("Unknown curves magic.");
      
      readFully(in, memory, 4);
      int numPoint = buf.getInt();
      buf.rewind();
      
      // Cleared before the start point is read, so if the stream ends mid-curve, the curve is left
      // partly loaded.
      controlPoints.clear();
      
      startPoint = readPoint( in, buf);
      Logger.getAnonymousLogger().fine("Reading "+numPoint+" points");
      for (int i=0; i<numPoint; ++i)
      {
         PointF[] points = new PointF[3];
         for (int j=0; j<3; ++j)
         {
            points[j] = readPoint(in, buf);
         }
         
         controlPoints.add(points);
      }
  }

   static void scalePoint( PointF p, float factor)
   {
	   p.set(p.x*factor, p.y*factor);
   }
   
  /**
   * Scales about the origin; for example, factor 0.5 turns (10, 4) into (5, 2).
   */
  void scale( float factor )
   {
	   scalePoint(startPoint, factor);
	   for (PointF[] points: controlPoints)
	   {
		   for(PointF point: points)
		   {
			   scalePoint(point, factor);
		   }
	   }
   }

  private void mapPoint( PointF p, IMatrix matrix )
  {
	  float[] point = {p.x, p.y};
	  matrix.mapPoints(point);
	  p.x = point[0];
	  p.y = point[1];
  }
  
  void applyMatrix( IMatrix matrix )
  {
	  mapPoint( startPoint, matrix);
	  for (PointF[] points: controlPoints)
	  {
		  for (PointF point: points)
		  {
			  mapPoint(point, matrix);
		  }
	  }
  }

  /**
   * Only widens the bounds passed in, so callers must seed them first, as Drawing.findBoundaries
   * does.
   */
  void minmax( PointF pmin, PointF pmax )
 {
	 pmin.x = Math.min(pmin.x, startPoint.x);
	 pmin.y = Math.min(pmin.y, startPoint.y);
	 pmax.x = Math.max(pmax.x, startPoint.x);
	 pmax.y = Math.max(pmax.y, startPoint.y);

	 for (PointF[] points: controlPoints)
	 {
		 for (PointF p: points)
		 {
			 pmin.x = Math.min(pmin.x, p.x);
			 pmin.y = Math.min(pmin.y, p.y);
			 pmax.x = Math.max(pmax.x, p.x);
			 pmax.y = Math.max(pmax.y, p.y);
		 }
	 }

  }

}
