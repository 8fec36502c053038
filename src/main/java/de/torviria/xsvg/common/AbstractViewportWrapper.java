package de.torviria.xsvg.common;

import de.torviria.xsvg.Dimension;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.SVGRotation;
import de.torviria.xsvg.xml.Attribute;
import de.torviria.xsvg.xml.CeWeAttribute;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

/**
 * {@link ViewportWrapper} implementation for Rich SVG documents.
 * 
 * One important thing you hopefully know is, that CeWe SVG documents can declare orientation of document: 
 * landscape or portrait. In terms of rendering everything is as you would expect: The renderer rotates 
 * width and height. 
 * But sometimes I don't want to transform the coordinates or similar, because the producer may 
 * calculate new elements or similar. So for instance if I want to calculate the intersection of 2 lines 
 * it doesn't really matter, if the document is rotated in terms of rendering, so I don't want to care 
 * about rotation. So setting the rotation is just a hint for the renderer.
 * 
 * To sum up:
 * If you want to know the real document dimension in terms of coordinates: {@link #getDimension()}. 
 * If you want to know the currently set rotation: {@link #getViewportRotation()} / 
 *   If you want to know coordinates of the rotated dimension: {@link #getRotatedTrimmedDimension()}, 
 *   {@link #getRotatedTrimmedOrigin()}
 * If you want to know which rotations are allowed: {@link #getSupportedViewportRotations()}
 * If you want to know which rotation should be used for production: {@link #getProductionRotation()}
 * If you want to correct a position according to what the final document would look like for 
 *   job creation: {@link #correctPositionForProduction(Point, Dimension)} 
 * 
 */
public abstract class AbstractViewportWrapper implements Cloneable, ViewportWrapper {
	private DefaultPoint rotatedTrimmedOrigin = null;
	private DefaultPoint coordinateOrigin = null;
	private ViewportRotation currentRotation = ViewportRotation.NORMAL;
	private SVGRotation calculatedRotation = null;
	private Trimming trimming;
	private Dimension dimension;
	private Rotation rotation;
	
	public AbstractViewportWrapper(Dimension dimension, Trimming trimming, Rotation rotation) {
		this.dimension = new DefaultDimension(dimension);
		this.trimming = trimming;
		this.rotation = rotation;
	}
	
	/* (non-Javadoc)
	 * @see de.torviria.xsvg.common.ViewportWrapper#getCoordinateOrigin()
	 */
	@Override
	public Point getCoordinateOrigin() {
		// Cached until the rotation changes; setViewportRotation clears it together with the other
		// derived values.
		if (coordinateOrigin == null) {
			// if document is swapped the point direction is kinda reversed
			if (isSwapped()) {
				// For a quarter turn about the page centre the corner moves by half the difference
				// of the sides, e.g. 800x600 gives delta 100 and an origin of (100, -100).
				double delta = (this.dimension.getWidth() - this.dimension.getHeight()) / 2f;
				coordinateOrigin = new DefaultPoint(delta, -delta);
			} else {
				coordinateOrigin = new DefaultPoint(0, 0);
			}
		}
		return coordinateOrigin;
	}

	/* (non-Javadoc)
	 * @see de.torviria.xsvg.common.ViewportWrapper#getDefaultViewportRotation()
	 */
	@Override
	public ViewportRotation getDefaultViewportRotation() {
		return rotation.getDefaultRotation();
	}
	
	/* (non-Javadoc)
	 * @see de.torviria.xsvg.common.ViewportWrapper#getDimension()
	 */
	@Override
	public Dimension getDimension() {
		return dimension;
	}
	
	@Override
	public Dimension getRotatedTrimmedDimension() {
		return rotatedDimension(trimming.getDimension());
	}

	@Override
	public DefaultPoint getRotatedTrimmedOrigin() {
		// Cached per rotation. The trim origin is first turned about the page centre, then moved
		// so that it is again the top-left corner of the turned trim box.
		if (rotatedTrimmedOrigin == null) {
			rotatedTrimmedOrigin = new DefaultPoint(trimming.getOrigin());
			// rotate trim origin accordingly
			
			if (currentRotation != ViewportRotation.NORMAL) {
				SVGRotation rotation = getSVGRotation();
				rotatedTrimmedOrigin.rotate(rotation.getAngle(), 
						rotation.getCenter().getX(), rotation.getCenter().getY());
			}
			// After the turn the stored corner is no longer the top-left one; each case moves it
			// back by the rotated trim width and/or height. NORMAL needs no shift.
			Dimension rotatedDimension = getRotatedTrimmedDimension();
			switch(currentRotation){
			case CLOCKWISE:
				rotatedTrimmedOrigin.translate(-rotatedDimension.getWidth(), 0);
				break;
			case COUNTERCLOCKWISE:
				rotatedTrimmedOrigin.translate(0, -rotatedDimension.getHeight());
				break;
			case HALF:
				rotatedTrimmedOrigin.translate(
					-rotatedDimension.getWidth(), -rotatedDimension.getHeight());
				break;
			}
		}
		return rotatedTrimmedOrigin;
	}

	/* (non-Javadoc)
	 * @see de.torviria.xsvg.common.ViewportWrapper#getSupportedViewportRotations()
	 */
	@Override
	public EnumSet<ViewportRotation> getSupportedViewportRotations() {
		return rotation.getAllowedRotations();
	}
	
	/* (non-Javadoc)
	 * @see de.torviria.xsvg.common.ViewportWrapper#getSVGRotation()
	 */
	@Override
	public SVGRotation getSVGRotation() {
		// Centre is half the untrimmed page size, e.g. 800x600 turns about (400, 300). The angle
		// comes from the rotation current at first call, so the cache must be cleared whenever it
		// changes.
		if (calculatedRotation == null) {
			Point center = new DefaultPoint(dimension.getWidth() / 2f,
					dimension.getHeight()/ 2f);
			calculatedRotation = new SVGRotation(currentRotation.getAngle(), center);
		}
		return calculatedRotation;
	}

	/* (non-Javadoc)
	 * @see de.torviria.xsvg.common.ViewportWrapper#getTrimmedOrigin()
	 */
	@Override
	public Point getTrimmedOrigin() {
		return new DefaultPoint(trimming.getOrigin());
	}

	/* (non-Javadoc)
	 * @see de.torviria.xsvg.common.ViewportWrapper#getViewportRotation()
	 */
	@Override
	public de.torviria.xsvg.ViewportRotation getViewportRotation() {
		return currentRotation;
	}

	/* (non-Javadoc)
	 * @see de.torviria.xsvg.common.ViewportWrapper#hasTrimming()
	 */
	@Override
	public boolean hasTrimming() {
		// Any side with a nonzero value counts, including negative values.
		for (TrimmingSides sites : TrimmingSides.values()) {
			if (trimming.getTrimming(sites) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * returns true if the width / height of the root svg element is swapped by the current rotation,
	 * that is if either {@link ViewportRotation#CLOCKWISE} or {@link ViewportRotation#COUNTERCLOCKWISE}
	 * is set.
	 * @return <code>true</code> if width and height are swapped.
	 */
	private boolean isSwapped() {
		// True only for 90 and 270 degrees, the angles at which width and height trade places.
		return (currentRotation.getAngle() % 180 == 90);
	}

	/**
	 * Copies before rotating so the trimming's stored dimension is left untouched; unswapped
	 * rotations return the argument itself.
	 */
	private Dimension rotatedDimension(Dimension r) {
		if (isSwapped()) {
			r = new DefaultDimension(r).rotate(currentRotation);
		}
		return r;
	}
	
	/* (non-Javadoc)
	 * @see de.torviria.xsvg.common.ViewportWrapper#setSupportedViewportRotations(java.util.EnumSet)
	 */
	@Override
	public void setSupportedViewportRotations(EnumSet<ViewportRotation> rotations) {
		this.rotation.setAllowedRotations(rotations);
		
	}

	/* (non-Javadoc)
	 * @see de.torviria.xsvg.common.ViewportWrapper#setViewportRotation(de.torviria.xsvg.ViewportRotation)
	 */
	@Override
	public boolean setViewportRotation(de.torviria.xsvg.ViewportRotation rotation) {
		return setViewportRotation(rotation, false);
	}
	
	/**
	 * force bypasses the allowed-rotations check. On success every cached derived value is cleared
	 * so that it is rebuilt for the new rotation.
	 */
	private boolean setViewportRotation(de.torviria.xsvg.ViewportRotation rotation, boolean force) {
		if (force || this.rotation.isAllowed(rotation)) {
			this.currentRotation = rotation;
			this.calculatedRotation = null;
			this.rotatedTrimmedOrigin = null;
			this.coordinateOrigin = null;
		} else {
			return false;
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see de.torviria.xsvg.common.ViewportWrapper#correctPositionForProduction(de.torviria.xsvg.Point, 
	 * de.torviria.xsvg.Dimension)
	 */
	@Override
	public Point correctPositionForProduction(Point p, Dimension d) {
		// Maps p inside a box of size d back to the unrotated frame. For CLOCKWISE with d 100x50,
		// p (10, 20) becomes (30, 10).
		if (rotation.getProductionRotation() == ViewportRotation.NORMAL) {
			return p;
		}
		switch (rotation.getProductionRotation()) {
		case CLOCKWISE:
			return new DefaultPoint(d.getHeight() - p.getY(), p.getX());
		case COUNTERCLOCKWISE:
			return new DefaultPoint(p.getY(), d.getWidth() - p.getX());
		case HALF:
			return new DefaultPoint(d.getWidth() - p.getX(), d.getHeight() - p.getY());
		default:
			return p;
		}
	}
	
	/* (non-Javadoc)
	 * @see de.torviria.xsvg.common.ViewportWrapper#getProductionRotation()
	 */
	@Override
	public ViewportRotation getProductionRotation() {
		return rotation.getProductionRotation();
	}

	/* (non-Javadoc)
	 * @see de.torviria.xsvg.common.ViewportWrapper#setDefaultViewportRotation(de.torviria.xsvg.ViewportRotation)
	 */
	@Override
	public void setDefaultViewportRotation(ViewportRotation defaultRotation) {
		this.rotation.setDefaultRotation(defaultRotation);
	}

	/**
	 * Cached points, the dimension, trimming and rotation are copied so the clone can change
	 * rotation or settings without affecting this instance. calculatedRotation is shared.
	 */
	@Override
	public AbstractViewportWrapper clone() {
		try {
			AbstractViewportWrapper clone = (AbstractViewportWrapper) super.clone();
			clone.dimension = new DefaultDimension(clone.dimension);
			if (clone.rotatedTrimmedOrigin != null) clone.rotatedTrimmedOrigin = 
					new DefaultPoint(clone.rotatedTrimmedOrigin);
			if (clone.coordinateOrigin != null) clone.coordinateOrigin = 
					new DefaultPoint(clone.coordinateOrigin);
			clone.trimming = clone.trimming.clone();
			clone.rotation = clone.rotation.clone();
			return clone;
		} catch(CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public float[] getTrimming() {
		// Array index is the TrimmingSides ordinal: TOP, LEFT, BOTTOM, RIGHT.
		float[] trimmings = new float[TrimmingSides.values().length];
		for (TrimmingSides side : TrimmingSides.values()) {
			trimmings[side.ordinal()] = trimming.getTrimming(side);
		}
		return trimmings;
	}
	
	/**
	 * This enum defines the sides of the page, on which a trimming can be applied.
	 */
	public enum TrimmingSides {
		/**
		 * Top trimming.
		 */
		TOP(CeWeAttribute.TRIMMING_TOP),
		/**
		 * Left trimming.
		 */
		LEFT(CeWeAttribute.TRIMMING_LEFT),
		/**
		 * Bottom trimming.
		 */
		BOTTOM(CeWeAttribute.TRIMMING_BOTTOM),
		/**
		 * Right trimming.
		 */
		RIGHT(CeWeAttribute.TRIMMING_RIGHT);
		private CeWeAttribute nomenclature;
		private TrimmingSides(CeWeAttribute name) {
			this.nomenclature = name;
		}
		/**
		 * @return Returns the nomenclature.
		 */
		public CeWeAttribute getAttribute() {
			return nomenclature;
		}
	}
	
	/**
	 * Implementations of this abstract class create an instance of {@link Rotation}.
	 * If no rotations are given, all rotations are allowed.
	 * Otherwise default rotation, allowed rotations and production rotation are overwritten 
	 * with their respective attribute values (if a correct value could be found), and all
	 * rotations are allowed if no allowed rotation remains.
	 *
	 */
	public static abstract class AbstractRotationFactory {
		protected AbstractRotationFactory() {}
		
		/**
		 * Returns an instance of {@link Rotation} according to the rotation attributes.
		 * @return The created rotation settings.
		 */
		public Rotation createRotation() {
			Rotation rotation = new Rotation();
			// With no rotation entries at all, every rotation is allowed and the defaults stay
			// NORMAL.
			if (getRotations().size() == 0) {
				rotation.setAllowedRotations(EnumSet.allOf(ViewportRotation.class));
			} else {
				ViewportRotation v = null;
				if (hasAttribute(CeWeAttribute.DEFAULT_ROTATION)) {
					v = ViewportRotation.getViewportRotationFromString(
							getAttributeString(CeWeAttribute.DEFAULT_ROTATION).trim());
					if (v != null) {
						rotation.setDefaultRotation(v);
					}
				}
				if (hasAttribute(CeWeAttribute.SUPPORTED_ROTATION)) {
					rotation.setAllowedRotations(EnumSet.noneOf(ViewportRotation.class));
					// Splits on commas or spaces with optional surrounding blanks. Unrecognised
					// names are skipped, so a list with no valid entry leaves the set empty until
					// the check below.
					String[] rotations = getAttributeString(CeWeAttribute.SUPPORTED_ROTATION).trim()
						.split(" *[, ] *");
					for (String r : rotations) {
						v = ViewportRotation.getViewportRotationFromString(r);
						if (v != null) {
							rotation.setAllowed(v);
						}
					}
				}
				if (hasAttribute(CeWeAttribute.PRODUCTION_ROTATION)) {
					v = ViewportRotation.getViewportRotationFromString(
							getAttributeString(CeWeAttribute.PRODUCTION_ROTATION).trim());
					if (v != null) {
						rotation.setProductionRotation(v);
					}
				}
				// has a rotation been set?
				if (rotation.getAllowedRotations().size() == 0) {
					rotation.setAllowedRotations(EnumSet.allOf(ViewportRotation.class));
				}
			}
			return rotation;
		}

		public abstract List<?> getRotations();
		
		public abstract boolean hasAttribute(Attribute attribute);
		
		public abstract String getAttributeString(Attribute attribute);
		
	}

	/**
	 * Data holder for the rotation settings.
	 */
	public static class Rotation implements Cloneable {
		private ViewportRotation defaultRotation = ViewportRotation.NORMAL;
		/**
		 * Starts empty; the factory always fills it before returning.
		 */
		private EnumSet<ViewportRotation> allowedRotations = EnumSet.noneOf(ViewportRotation.class);
		private ViewportRotation productionRotation = ViewportRotation.NORMAL;
		/**
		 * Gets the default rotation of this datastructure.
		 * @return The default rotation.
		 */
		public ViewportRotation getDefaultRotation() {
			return defaultRotation;
		}
		/**
		 * Sets the default rotation.
		 * @param defaultRotation The default rotation to be set.
		 */
		public void setDefaultRotation(ViewportRotation defaultRotation) {
			this.defaultRotation = defaultRotation;
		}
		/**
		 * Returns <code>true</code> if the specified rotation is allowed by this datastructure.
		 * @param rotation The rotation which possibly is allowed.
		 * @return <code>true</code> if the specified rotation is allowed by this datastructure.
		 */
		public boolean isAllowed(ViewportRotation rotation) {
			return allowedRotations.contains(rotation);
		}
		/**
		 * Specifies if the specified rotation is allowed by this datastructure.
		 * @param rotation The rotation to be set to allowed.
		 */
		public void setAllowed(ViewportRotation rotation) {
			setAllowed(rotation, true);
		}
		/**
		 * Specifies if the specified rotation is allowed by this datastructure, according to
		 * <code>allowed</code>
		 * @param rotation The rotation to be set to allowed or not allowed, according to <code>allowed</code>.
		 * @param allowed <code>true</code> if the rotation should be allowed, <code>false</code> else.
		 */
		public void setAllowed(ViewportRotation rotation, boolean allowed) {
			if (allowed) {
				allowedRotations.add(rotation);
			} else {
				allowedRotations.remove(rotation);
			}
		}
		/**
		 * Gets an {@link EnumSet} of all rotations this datastructure allows.
		 * @return An {@link EnumSet} of all rotations this datastructure allows.
		 */
		public EnumSet<ViewportRotation> getAllowedRotations() {
			// Returns a copy, so changes to the result do not alter this object.
			return EnumSet.copyOf(allowedRotations);
		}
		/**
		 * Sets the allowed rotations of this datastructure.
		 * @param rotations An {@link EnumSet} of all rotations that are allowed.
		 */
		public void setAllowedRotations(EnumSet<ViewportRotation> rotations) {
			// EnumSet.copyOf of an EnumSet accepts an empty set but throws on null.
			this.allowedRotations = EnumSet.copyOf(rotations);
		}
		/**
		 * Gets the (suggested) production rotation.
		 * The production rotation typically describes the rotation of the page,
		 * when it is delivered, in relation to default rotation.
		 * For instance this means, that if the document is supposed to be rendered on
		 * a 90° counter-clockwise rotated page, this would be modelled in the SVG document
		 * in a way such that the document gets rendered at a 270° (that is 90° counter-clockwise)
		 * angle, and the production rotation would get set to {@link ViewportRotation#CLOCKWISE}, because
		 * that's how the document has to be rotated back to get 'normaly rendered'.
		 * Also {@link ViewportWrapper#correctPositionForProduction(Point, Dimension)} is provided.
		 * @return The production rotation.
		 */
		public ViewportRotation getProductionRotation() {
			return productionRotation;
		}
		/**
		 * Sets the production rotation.
		 * @param productionRotation The production rotation to be set.
		 * @see #getProductionRotation()
		 */
		public void setProductionRotation(ViewportRotation productionRotation) {
			this.productionRotation = productionRotation;
		}
		@Override
		public Rotation clone() {
			try {
				Rotation clone = (Rotation) super.clone();
				// The set is copied so that allowed rotations can change on the clone alone.
				clone.allowedRotations = clone.allowedRotations.clone();
				return clone;
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
	
	/**
	 * Implementations of this abstract class create an instance of {@link Trimming}.
	 * First, if attribute {@link CeWeAttribute#TRIMMING} is present, this value
	 * defines the default trimming on sides for which no value is specified.
	 * Then {@link CeWeAttribute#TRIMMING_TOP}, {@link CeWeAttribute#TRIMMING_LEFT},
	 * {@link CeWeAttribute#TRIMMING_BOTTOM} and {@link CeWeAttribute#TRIMMING_RIGHT}
	 * are searched and values for these attributes are added.
	 *
	 */
	public static abstract class AbstractTrimmingFactory {
		protected AbstractTrimmingFactory() {}
		
		/**
		 * Creates a {@link Trimming} object according to attributes 
		 * {@link CeWeAttribute#TRIMMING_TOP}, {@link CeWeAttribute#TRIMMING_LEFT},
		 * {@link CeWeAttribute#TRIMMING_BOTTOM}, {@link CeWeAttribute#TRIMMING_RIGHT}, or 
		 * {@link CeWeAttribute#TRIMMING}. 
		 * @param dimension The untrimmed dimension.
		 * @return The created trimming.
		 */
		public Trimming createTrimming(Dimension dimension) {
			Trimming trimming = new Trimming();
			// The shared TRIMMING value fills only sides without their own attribute, e.g.
			// TRIMMING 5 and TRIMMING_LEFT 2 give left 2 and 5 elsewhere.
			float defaultTrimming = hasAttribute(CeWeAttribute.TRIMMING) ? getAttributeFloat(CeWeAttribute.TRIMMING)
				: 0;
			for (TrimmingSides side : TrimmingSides.values()) {
				if (hasAttribute(side.getAttribute())) {
					trimming.setTrimming(side, getAttributeFloat(side.getAttribute()));
				} else {
					trimming.setTrimming(side, defaultTrimming);
				}
			}
			// The origin is the left and top trim, and the size shrinks by both opposite sides,
			// e.g. 800x600 trimmed 10 on each side gives (10,10) with 780x580. Nothing stops a
			// negative size.
			trimming.setOriging(trimming.getTrimming(TrimmingSides.LEFT), trimming.getTrimming(TrimmingSides.TOP));
			trimming.setDimension(
					dimension.getWidth() - trimming.getTrimming(TrimmingSides.LEFT)
						- trimming.getTrimming(TrimmingSides.RIGHT),
					dimension.getHeight() - trimming.getTrimming(TrimmingSides.TOP)
							- trimming.getTrimming(TrimmingSides.BOTTOM)
					);
			return trimming;
		}
		
		public abstract float getAttributeFloat(Attribute attribute);

		public abstract boolean hasAttribute(Attribute attribute);
	}
	
	/**
	 * Data holder for trimming settings.
	 */
	public static class Trimming implements Cloneable {
		private Dimension dimension;
		private Point origing;
		private EnumMap<TrimmingSides, Float> trimming = new EnumMap<TrimmingSides, Float>(TrimmingSides.class);
		/**
		 * Returns the origin point.
		 * @return The origin point.
		 */
		public Point getOrigin() {
			return origing;
		}
		/**
		 * Sets the origin point.
		 * @param origin The origin point to be set.
		 */
		public void setOriging(Point origin) {
			setOriging(origin.getX(), origin.getY());
		}
		/**
		 * Sets the origin point.
		 * @param x The x coordinate of the origin point to be set.
		 * @param y The y coordinate of the origin point to be set.
		 */
		public void setOriging(double x, double y) {
			this.origing = new DefaultPoint(x,y);
		}
		/**
		 * Returns the dimension.
		 * @return The dimension.
		 */
		public Dimension getDimension() {
			return dimension;
		}
		/**
		 * Sets the dimension.
		 * @param dimension The dimension to be set.
		 */
		public void setDimension(Dimension dimension) {
			setDimension(dimension.getWidth(), dimension.getHeight());
		}
		/**
		 * Sets the dimension.
		 * @param width The width to be set.
		 * @param height The height to be set.
		 */
		public void setDimension(float width, float height) {
			this.dimension = new DefaultDimension(width, height);
		}
		/**
		 * Returns the size of the trimming on the specified trimming side.
		 * @param side The trimming side for which the size should be returned.
		 * @return The trimming size on the specified side.
		 */
		public float getTrimming(TrimmingSides side) {
			// Unboxing throws NullPointerException for a side that was never set; the factory sets
			// all four.
			return trimming.get(side);
		}
		/**
		 * Sets the trimming size for the specified side.
		 * @param side The side for which the trimming size should be set.
		 * @param trim The trimming size to be set. <b>Note:</b> Since this parameter is not
		 * validated, the specified side can be set to any (not <code>null</code>) value!
		 */
		public void setTrimming(TrimmingSides side, float trim) {
			this.trimming.put(side, trim);
		}
		@Override
		public Trimming clone() {
			try {
				Trimming clone = (Trimming) super.clone();
				// Origin and dimension must be set before cloning, or copying them fails.
				clone.origing = new DefaultPoint(clone.origing);
				clone.dimension = new DefaultDimension(clone.dimension);
				clone.trimming = clone.trimming.clone();
				return clone;
				
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
		
	}
	

}
