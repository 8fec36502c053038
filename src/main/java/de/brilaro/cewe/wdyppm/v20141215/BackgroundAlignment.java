/*
 * Keeps the four alignments of a production background, each with a numeric id and a lookup by
 * constant name, and turns an alignment into a 9-float matrix that places the background image.
 * getInnerMatrix first gets the image's rotated pixel size from the data source pool. It prefers
 * the stored rotated-dimension abstraction and falls back to decoding the image header. It then
 * builds a scale matrix from that size and the single-page bleed plane with
 * UtilWDYPPM.scaleMatrix_cropCenter. Last, each alignment sets entry 2, the horizontal shift, from
 * plane and area widths.
 */
package de.brilaro.cewe.wdyppm.v20141215;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.skia.ImageDecoder;

import de.brilaro.core.lang.RefObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import std.Err;
import std.ExceptionalFunction;
import std.Function;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;

/**
 * Alignment of an {@link AreaType#ProductionBackground}
 */
public enum BackgroundAlignment {

	/**
	 * Aligns the image to the left
	 */
	LEFT(1),

	/**
	 * Aligns the image to the center
	 */
	CENTER(2), 

	/**
	 * Aligns the image to the right
	 */
	RIGHT(3),

	/**
	 * Aligns the image to the center of the plane.
	 */
	CENTER2(4);

	/**
	 * Numeric id given per constant (1 to 4); fromString does not use it and looks up by name
	 * only.
	 */
	private final int id;

	BackgroundAlignment(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Filled once when the enum class is initialized, keyed by each constant's toString, which
	 * here is its declared name.
	 */
	private final static Map<String, BackgroundAlignment>	stringToEnum	= new HashMap<String, BackgroundAlignment>();

	static
	{
		// Initialize map from constant name to enum constant
		for (BackgroundAlignment op : values())
			stringToEnum.put(op.toString(), op);
	}

	/**
	 * Exact, case-sensitive match, e.g. "CENTER2"; any other string, including null, gives null.
	 */
	public static BackgroundAlignment fromString(String symbol) {
		return stringToEnum.get(symbol);
	}

	/**
	 * Returns a new matrix for the background image, or the identity when the background has no
	 * alignment or no image. Throws IOException when the size can't be read or decoded, and
	 * RuntimeException when the area's size doesn't match the plane that the alignment needs.
	 */
	public float[] getInnerMatrix(final DataSourcePool pool, final AreaProductionBackground background) throws IOException {

		float[] matrix = null;

		if (background.getAlignment() == null || background.getBackground() == null) {
			return UtilWDYPPM.identityMatrix();
		}

		// get inner image size in pixels (rotated)
		final RefObject<DecodingException> refException = new RefObject<DecodingException>();

		// The size comes straight from the rotated-dimension abstraction; the image stream is read
		// only when that lookup returns an error.
		Result<Dimension, DSErr> dim = DS.get(pool, background.getBackground()).ifOk(new Function<Result<Dimension, DSErr>, DTO>() {

			@Override
			public Result<Dimension, DSErr> apply(DTO dto)
			{
				return dto.getAbstraction(DTPixelRotatedDimension.class).ifOk(new Function<Result<Dimension, DSErr>, DTPixelRotatedDimension>() {

					@Override
					public Result<Dimension, DSErr> apply(DTPixelRotatedDimension d)
					{
						DTPixelRotatedDimension.Dimension dim = d.getValue();
						return Result.ok(new Dimension(dim.getWidth(), dim.getHeight()));
					}
				}).ifErr(new Function<Result<Dimension, DSErr>, DSErr>() {

					@Override
					public Result<Dimension, DSErr> apply(DSErr err)
					{
						// fallback solution, decode the image info and get the geometry
						return DS.read(pool, background.getBackground(), new ExceptionalFunction<Result<Dimension, DSErr>, InputStream, IOException>() {

							@Override
							public Result<Dimension, DSErr> apply(InputStream in) throws IOException {
								// The stream function may only throw IOException, so a
								// DecodingException is stored in refException and an ok result
								// with null is returned; the checks below rethrow it.
								try {
									return Result.ok(ImageDecoder.decodeInfo(in).getRotatedSize());
								} catch (DecodingException e) {
									refException.set(e);
									return Result.ok(null);
								}
							}
						});
					}
				});
			}

		});

		// Both failure paths become IOException: a data-source error wraps its DSErr, a decode
		// failure wraps the stored exception.
		if (!dim.isOk()) {
			throw new IOException(new Err.ErrException(dim.getErr(), 0));
		}
		if (refException.get() != null) {
			throw new IOException(refException.get());
		}

		Dimension innerSize = dim.get();

		// Every case scales against the group's single-page bleed plane, even when it checks the
		// area against a cut plane.
		float planeWidth = background.getArea().getParentGroup().getPlane(PlaneType.SinglePageBleed).getWidth();
		float planeHeight = background.getArea().getParentGroup().getPlane(PlaneType.SinglePageBleed).getHeight();

		switch (this) {
		case LEFT:
			Plane leftPageCut = background.getArea().getParentGroup().getPlane(PlaneType.LeftPageCut);
			float leftCutWidth = leftPageCut.getWidth();
			float leftCutHeight = leftPageCut.getHeight();

			// The area must match the left-page cut plane exactly; these are float comparisons, so
			// any difference throws.
			if (background.getArea().getWidth() != leftCutWidth) {
				throw new RuntimeException("expected that width is " + leftCutWidth + " but area is " + background.getArea().getWidth());
			}
			if (background.getArea().getHeight() != leftCutHeight) {
				throw new RuntimeException("expected that height is " + leftCutHeight + " but area is " + background.getArea().getHeight());
			}

			// Half of what the plane is wider than two areas, e.g. plane 430 and area 210 give
			// (430 - 420) / 2 = 5, so the shift is -5.
			float overrun = planeWidth - (background.getArea().getWidth() * 2);
			overrun = overrun / 2;

			matrix = UtilWDYPPM.scaleMatrix_cropCenter(innerSize.getWidth(), innerSize.getHeight(), planeWidth, planeHeight);
			// With the numbers above the shift is -10.
			matrix[2] = -overrun;
			break;

		case CENTER:
			matrix = UtilWDYPPM.scaleMatrix_cropCenter(innerSize.getWidth(), innerSize.getHeight(), planeWidth, planeHeight);
			// Moves the image left so the middle of the plane lands on the middle of the area,
			// e.g. plane 420 and area 200 give -(210 - 100) = -110.
			float xCentered = -((planeWidth / 2) - (background.getArea().getWidth() / 2));
			matrix[2] = xCentered;
			break;
		case CENTER2:

			// CENTER2 needs the area to be the whole bleed plane and keeps the scale matrix
			// without a shift.
			if (background.getArea().getWidth() != planeWidth) {
				throw new RuntimeException("expected that width is " + planeWidth + " but area is " + background.getArea().getWidth());
			}
			if (background.getArea().getHeight() != planeHeight) {
				throw new RuntimeException("expected that height is " + planeHeight + " but area is " + background.getArea().getHeight());
			}

			matrix = UtilWDYPPM.scaleMatrix_cropCenter(innerSize.getWidth(), innerSize.getHeight(), planeWidth, planeHeight);
			break;
		case RIGHT:
			Plane rightPageCut = background.getArea().getParentGroup().getPlane(PlaneType.RightPageCut);

			float cutRightWidth = rightPageCut.getWidth();
			float cutRightHeight = rightPageCut.getHeight();

			if (background.getArea().getWidth() != cutRightWidth) {
				throw new RuntimeException("expected that width is " + cutRightWidth + " but area is " + background.getArea().getWidth());
			}
			if (background.getArea().getHeight() != cutRightHeight) {
				throw new RuntimeException("expected that height is " + cutRightHeight + " but area is " + background.getArea().getHeight());
			}

			matrix = UtilWDYPPM.scaleMatrix_cropCenter(innerSize.getWidth(), innerSize.getHeight(), planeWidth, planeHeight);
			// Shifts the image left by half the plane width, e.g. a plane 420 wide gives -210.
			matrix[2] = -(planeWidth / 2);

			break;
		default:
			// All four constants have a case above, so only a constant without a case reaches
			// this.
			throw new InternalError();
		}
		return matrix;
	}
}
