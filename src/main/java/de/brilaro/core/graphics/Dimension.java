/*
 * Holds an immutable width and height pair and derives scaled sizes from it. scale hands off to
 * the static calculateSize, which chooses a factor or a fixed size from the options' scale mode
 * and its x and y values, then truncates each side to int. When enlargement is not allowed, a
 * result that grows on both sides is replaced by the original size. equals and hashCode both use
 * the two fields.
 */
package de.brilaro.core.graphics;

import java.io.Serializable;

/**
 * Class representing height an width of an Image.
 * Can calculate a scaled size of this image by given {@link ScaleOptions}.
 */
public final class Dimension implements Serializable {
	private static final long serialVersionUID = -7795712636170678023L;
	
	private final int width;
	private final int height;
	
	/**
	 * Instantiates a new dimension.
	 *
	 * @param width  the width
	 * @param height the height
	 */
	public Dimension(int width, int height) {
		super();
		this.width = width;
		this.height = height;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see de.brilaro.core.graphics.Dimension#scale(de.brilaro.core.graphics
	 * .ScaleOptions)
	 */
	public Dimension scale(ScaleOptions options) {
		return Dimension.calculateSize(this, options);
	}
	
	/**
	 * @return the size of the screen which this Image will need with curretn
	 * resolution.
	 */
	public int getPixel() {
		// Computed in int, so the area is exact only while width times height stays within int
		// range.
		return width * height;
	}
	
	/**
	 * Returns the Scale factor in Width-direction
	 *
	 * @param newDim
	 * @return
	 */
	public float getScaleWidth(Dimension newDim) {
		// Float division, so a zero width yields Infinity or NaN instead of throwing; for example,
		// 200 over 100 gives 2.0.
		return (float) newDim.getWidth() / (float) width;
	}
	
	/**
	 * Returns the Scale factor in Height-direction
	 *
	 * @param newDim
	 * @return
	 */
	public float getScaleHeight(Dimension newDim) {
		return (float) newDim.getHeight() / (float) height;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + height;
		result = prime * result + width;
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final Dimension other = (Dimension) obj;
		if (height != other.height) return false;
		if (width != other.width) return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "Dimension [width=" + width + ", height=" + height + "]";
	}
	
	/**
	 * @param size
	 * @param options
	 * @return any new instance of Dimension
	 */
	public static Dimension calculateSize(Dimension size, ScaleOptions options) {
		
		int newWidth, newHeight;
		switch (options.getScale()) {
			case SCALE_NONE:
				newWidth = size.getWidth();
				newHeight = size.getHeight();
				break;
			case SCALE_CUSTOM:
				// Here x and y are per-axis factors: 100x50 with x=1.5 and y=2 gives 150x100.
				newWidth = (int) (size.getWidth() * options.x);
				newHeight = (int) (size.getHeight() * options.y);
				break;
			case SCALE_CROP_INSIDE:
				// The larger ratio makes the result cover the x by y box on both axes: 400x200
				// into 100x100 takes max(0.25, 0.5)=0.5, giving 200x100.
				double cropFactor = Math.max((float) options.x / size.getWidth(), (float) options.y / size.getHeight());
				newWidth = (int) (size.getWidth() * cropFactor);
				newHeight = (int) (size.getHeight() * cropFactor);
				
				break;
			case SCALE_BYTES_8888:
				// Treats x as a byte budget at 4 bytes per pixel, so the area scales by x over
				// w*h*4: 100x100 with x=10000 gives sqrt(40000/10000)=2, inverted to 0.5, giving
				// 50x50.
				float factor = (float) Math.sqrt(((float) (size.getHeight() * size.getWidth() * 4) / (float) options.x));
				
				factor = 1 / factor;
				newWidth = (int) (size.getWidth() * (double) factor);
				newHeight = (int) (size.getHeight() * (double) factor);
				break;
			case SCALE_PIXEL:
				// Same as the byte mode but counts pixels: 100x100 with x=2500 gives a factor of
				// 0.5 and 50x50.
				float factor2 = (float) Math.sqrt((float) (size.getHeight() * size.getWidth()) / (float) options.x);
				
				factor2 = 1 / factor2;
				newWidth = (int) (size.getWidth() * (double) factor2);
				newHeight = (int) (size.getHeight() * (double) factor2);
				break;
			case SCALE_SHORT_EDGE:
				int minValue = Math.min(size.getHeight(), size.getWidth());
				// Makes the shorter side equal x: 400x200 with x=100 gives 0.5 and 200x100.
				double factor5 = options.x / (float) minValue;
				newWidth = (int) (size.getWidth() * factor5);
				newHeight = (int) (size.getHeight() * factor5);
				break;
			case SCALE_LONG_EDGE:
				int maxValue = Math.max(size.getHeight(), size.getWidth());
				// Makes the longer side equal x: 400x200 with x=100 gives 0.25 and 100x50.
				double factor4 = options.x / (float) maxValue;
				newWidth = (int) (size.getWidth() * factor4);
				newHeight = (int) (size.getHeight() * factor4);
				break;
			case SCALE_MAXQUADRATIC:
				// Fits inside an x by x square; y is not read in this mode.
				float scaleX = (float) options.x / size.getWidth();
				float scaleY = (float) options.x / size.getHeight();
				double factor7 = Math.min(scaleX, scaleY);
				newWidth = (int) (size.getWidth() * factor7);
				newHeight = (int) (size.getHeight() * factor7);
				break;
			case SCALE_STRETCH:
				// Takes x and y as the final size, ignoring the aspect ratio.
				newWidth = (int) options.x;
				newHeight = (int) options.y;
				break;
			case SCALE_FIT_INSIDE:
				// The smaller ratio keeps both sides inside the box: 400x200 into 100x100 takes
				// 0.25, giving 100x50.
				double scaleFactor = Math.min((float) options.x / size.getWidth(), (float) options.y / size.getHeight());
				
				//Scale it with correct Factor
				newWidth = (int) (size.getWidth() * scaleFactor);
				newHeight = (int) (size.getHeight() * scaleFactor);
				break;
			
			case SCALE_FIT_INSIDE_ROTATE:
				// Pairs the long sides and the short sides whatever the orientation: 400x200 into
				// 100x300 gives min(300/400, 100/200)=0.5, so 200x100.
				int optionsMaxSide = Math.max((int) options.x, (int) options.y);
				int optionsMinSide = Math.min((int) options.x, (int) options.y);
				
				int actMinSide = Math.min(size.getHeight(), size.getWidth());
				int actMaxSide = Math.max(size.getHeight(), size.getWidth());
				float factorx = (float) optionsMaxSide / actMaxSide;
				float factory = (float) optionsMinSide / actMinSide;
				double factor3 = Math.min(factorx, factory);
				newWidth = (int) (size.getWidth() * factor3);
				newHeight = (int) (size.getHeight() * factor3);
				break;
			default:
				throw new RuntimeException("scaleMode is unkown " + options.getScale());
		}
		
		if (!options.enlargementAllowed) {
			// Only growth on both sides is undone; 100x100 stretched to 200x50 keeps 200x50.
			if (size.getWidth() < newWidth && size.getHeight() < newHeight) {
				newWidth = size.getWidth();
				newHeight = size.getHeight();
			}
		}
		
		return new Dimension(newWidth, newHeight);
	}
}
