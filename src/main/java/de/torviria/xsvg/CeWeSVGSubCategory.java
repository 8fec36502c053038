package de.torviria.xsvg;

/**
 * Categories form a tree through getParent.
 */
public interface CeWeSVGSubCategory {
	
	/**
	 * The full category name including the names of all parent categories.
	 */
	public String getFullName();
	
	/**
	 * The name of this sub category without the names of any parent categories.
	 */
	public String getName();
	
	public CeWeSVGSubCategory getParent();
	
	public boolean isRootSubCategory();

}
