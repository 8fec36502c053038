package com.brilaro.wdg;

public class UtilCanvas {
	private UtilCanvas(){}
	
	/**
	 * Allocates internally all Rect instances necessary to do dozens of operations without additional allocations.
	 * <br><br> 
	 * A tileable serves as validation of seamless tiling and stretching.
	 * 
	 */
	public static class Tileable{
		private Rect mSrcH=new Rect();
		private Rect mSrcV=new Rect();
		private Rect mDst=new Rect();
		
		/**
		 * stretch both directions
		 */
		public void stretchHorStretchVer(IBitmap abitmap,ICanvas acanvas,int left,int top,int right,int bottom,IPaint apaint){

			mSrcH.set(0, 0, abitmap.getWidth(), abitmap.getHeight());
			mDst.set(left, top, right, bottom);
			acanvas.drawBitmap(abitmap, mSrcH, mDst, apaint);
		}
		
		
		/**
		 * tile without offset oversize or undersize to cover the desired region. 
		 */
		public void tileHorVerSloppy(IBitmap abitmap,ICanvas acanvas,int left,int top,int right,int bottom,IPaint apaint){
			int w = abitmap.getWidth();
			int h = abitmap.getHeight();
			
			for (int x = left; x < right; x += w) {
				for (int y = top; y < bottom; y += h) {
					acanvas.drawBitmap(abitmap, x, y, apaint);
				}
			}
		}

		/**
		 * will not oversize (which leads to cropping) but may undersize
		 */
		public void tileHorVerExactly(IBitmap abitmap,ICanvas acanvas,final int left,final int top,final int right,final int bottom,IPaint apaint){
			int w = abitmap.getWidth();
			int h = abitmap.getHeight();

			//not only the mod or something else. modulo does something different, but here we need the number of remaining pixels for each axis
			int loverx=(right - left)%w;
			int overy=(bottom - top)%h;
			
			//what we can safely draw
			int rightp=(right - loverx);			
			int bottomp=(bottom - overy);

			// Source crops for the partial right column and the partial bottom row.
			mSrcH.set(0, 0, loverx, h);
			mSrcV.set(0, 0, w, overy);
			mDst.set(0, 0, loverx, overy);

			//center rectangle
			int cx=left,cy=top;
			// cx and cy outlive the loops so the edge strips start right after the last whole
			// tile.
			for (cx = left; cx < rightp; cx += w) {
				for (cy = top; cy < bottomp; cy += h) {
					acanvas.drawBitmap(abitmap, cx, cy, apaint);
				}
			}

			//! be careful here with additional allocations !
			
			//right rectangle
			mDst.set(cx,top,cx+loverx,top+h);
			int mcy=top;
			// mcy ends at the first row below the whole tiles, where the bottom strip starts.
			for(;mcy<bottomp;mcy+=h){
				// offsetTo keeps the width and height set above, so no Rect is allocated per tile.
				mDst.offsetTo(cx, mcy);
				acanvas.drawBitmap(abitmap, mSrcH,mDst, apaint);
			}
			
			//bottom rectangle
			mDst.set(left,mcy,left+w,mcy+overy);
			int mcx=left;
			for(;mcx<rightp;mcx+=w){
				mDst.offsetTo(mcx, mcy);
				acanvas.drawBitmap(abitmap, mSrcV, mDst, apaint);
			}
		}
		
		public void tileHorSloppyStretchVer(IBitmap abitmap,ICanvas acanvas,int left,int top,int right,int bottom,IPaint apaint){
			int w = abitmap.getWidth();
			mSrcH.set(0, 0, w, abitmap.getHeight());
			// Each column keeps the bitmap width and is stretched to the full region height.
			mDst.set(0, 0, w, bottom-top);
			
			for (int x = left; x < right; x += w) {
					mDst.offsetTo(x, top);
					acanvas.drawBitmap(abitmap, mSrcH,mDst, apaint);
				}
		}
		
		public void stretchHorTileVerSloppy(IBitmap abitmap,ICanvas acanvas,int left,int top,int right,int bottom,IPaint apaint){
			int h = abitmap.getHeight();
			mSrcH.set(0, 0, abitmap.getWidth(), h);
			// Each row is stretched to the full region width and keeps the bitmap height.
			mDst.set(0, 0, right-left, h);
			
			for (int y = top; y < bottom; y += h) {
				mDst.offsetTo(left, y);
				acanvas.drawBitmap(abitmap, mSrcH,mDst, apaint);
			}
		}

		public void stretchHorTileVerExactly(IBitmap abitmap,ICanvas acanvas,int left,int top,int right,int bottom,IPaint apaint){
			int h = abitmap.getHeight();
			// Rows left over at the bottom, e.g. a 50 high region with 20 high tiles gives 10.
			int overy=(bottom-top)%h;
			
			int pixby=(bottom-overy);

			mSrcH.set(0, 0, abitmap.getWidth(), h);
			mDst.set(0, 0, right-left, h);
			
			int y = top;
			for (; y < pixby; y += h) {
				mDst.offsetTo(left, y);
				acanvas.drawBitmap(abitmap, mSrcH,mDst, apaint);
			}
			
			//bottom rectangle
			mSrcH.set(0,0,abitmap.getWidth(),overy);
			mDst.set(left, y, right,y+overy);
			acanvas.drawBitmap(abitmap, mSrcH,mDst, apaint);
		}
		
		public void tileHorExactlyStretchVer(IBitmap abitmap,ICanvas acanvas,int left,int top,int right,int bottom,IPaint apaint){
			int w = abitmap.getWidth();
			
			// Columns left over at the right, e.g. 70 wide with 30 wide tiles gives 10.
			int loverx=(right-left)%w;
			
			int pixrx=right-loverx;
			
			//center rectangle
			mSrcH.set(0, 0, w, abitmap.getHeight());
			mDst.set(0, 0, w, bottom-top);
			
			int x = left;
			for (; x < pixrx; x += w) {
					mDst.offsetTo(x, top);
					acanvas.drawBitmap(abitmap, mSrcH,mDst, apaint);
				}
			
			//right rectangle
			mSrcH.set(0, 0, loverx, abitmap.getHeight());
			mDst.set(x, top, x+loverx, bottom);
			acanvas.drawBitmap(abitmap, mSrcH,mDst, apaint);
		}
		
	}
}
