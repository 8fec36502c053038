package de.torviria.xsvg.common;

import de.torviria.xsvg.CeWeSVGSubCategory;

/**
 * Sub category of a CeWe SVG document, optionally nested below a parent category.
 */
public final class DefaultCeWeSVGSubCategory implements CeWeSVGSubCategory {
	private final DefaultCeWeSVGSubCategory parent;
	private final String category;
	
	/**
	 * Generates a new CeWeSVGSubCategory tree from the specified string.<br />
	 * Note that the sub category tree is split by '/' (slashes).<br />
	 * For instance the string 'cat1 / cat2 / cat3' generates the category cat3 with parent cat2,
	 * whose parent is cat1.
	 * @param path The string containing the sub category names, delimited by '/' (slashes).
	 * @return The generated tree.
	 */
	public static DefaultCeWeSVGSubCategory getSubCategory(String path) {
		// Splits at the last slash and recurses on the part before it, so 'a / b / c' becomes c
		// with parent b, whose parent is a. Each part except the first is trimmed.
		int left = path.lastIndexOf('/');
		if (left >= 0) {
			DefaultCeWeSVGSubCategory parent = 
				getSubCategory(path.substring(0, left).trim());
			return new DefaultCeWeSVGSubCategory(parent, path.substring(left + 1).trim());
		} else {
			// The top-level name is not trimmed here; a recursive call passes it in trimmed, but a
			// path with no slash keeps its own blanks.
			return new DefaultCeWeSVGSubCategory(null, path);
		}
	}
	
	/**
	 * Initializes a new instance of this class.
	 * @param parent The parent of this category.
	 * @param category The category name of this category.
	 */
	private DefaultCeWeSVGSubCategory(DefaultCeWeSVGSubCategory parent, String category) {
	    this.parent = parent;
	    this.category = category;
	  }

	/**
	 * The equality test of this class checks whether the
	 * full names of this object and the other object are equal.
	 * @param other The other object to be compared with.
	 * @return <code>true</code> if the other is a CeWeSVGSubCategory and has the same full name, 
	 * <code>false</code> otherwise.
	 */
	public boolean equals(Object other) {
		if (other != null && other instanceof CeWeSVGSubCategory) {
			// Compares full paths, so equal names below different parents are not equal.
			return getFullName().equals(((CeWeSVGSubCategory)other).getFullName());
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see de.torviria.xsvg.CeWeSVGSubCategory#getFullName()
	 */
	@Override
	public String getFullName() {
		return getFullNameBuilder().toString();
	}
	
	/**
	 * Generates a string builder containing the complete name of this sub category. 
	 * @return String builder containing the complete name of this sub category.
	 */
	private StringBuilder getFullNameBuilder() {
	    if (isRootSubCategory()) {
	      return new StringBuilder(category);
	    } else {
	      // Joins names from the root down with ' / ', e.g. 'a / b / c'.
	      return parent.getFullNameBuilder().append(" / ").append(category);
	    }
	}

	/* (non-Javadoc)
	 * @see de.torviria.xsvg.CeWeSVGSubCategory#getName()
	 */
	@Override
	public String getName() {
		return category;
	}

	/* (non-Javadoc)
	 * @see de.torviria.xsvg.CeWeSVGSubCategory#getParent()
	 */
	@Override
	public CeWeSVGSubCategory getParent() {
		return parent;
	}

	/**
	 * Gets the hashcode of this SubCategory. This hash code is the hashcode of the full name.
	 * @return The hashcode of this sub category.
	 */
	public int hashCode() {
		return getFullName().hashCode();
	}
	
	/* (non-Javadoc)
	 * @see de.torviria.xsvg.CeWeSVGSubCategory#isRootSubCategory()
	 */
	@Override
	public boolean isRootSubCategory() {
		return parent == null;
	}
	  
	/**
	 * Returns the full name of this sub category.
	 */
	public String toString() {
		return getFullName();
	}
	
}
