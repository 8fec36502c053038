package de.brilaro.cewe.resources;

import de.brilaro.cewe.resources.designstyle.DesignStyle;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_MetaData;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.io.IOException;
import java.util.List;

import std.annotations.NotInMain;

/**
 * Design styles are looked up by layout name. The names from getDesignLayout are the keys for the
 * photobook, calendar and metadata lookups. The name-based style getters signal an unknown layout
 * with EntityNotFoundException, while the two metadata methods marked NotInMain declare only
 * IOException.
 */
public interface StyleProvider {
	/**
	 * There might be more than one design style for a product (articletype id). This is referenced by the designlayout name 
	 * @param articleCategory
	 */
	public List<String> getDesignLayout(ArticleCategory articleCategory) ;

	/**
	 * Returns the design metadata for all {@link DesignStyle}s for a specified product (articletype id).
	 * @param articletypeid
	 * @throws IOException 
	 */
	public @NotInMain DS_MetaData[] getDesignStylesForArticle(int articletypeid) throws IOException ;

	/**
	 * Returns the {@link DesignStyle} for the specified design layout name
	 * @param layoutname
	 * @throws EntityNotFoundException 
	 */
	public DesignStyle getDesignStylePhotobook(String layoutname) throws EntityNotFoundException ;

	/**
	 * Returns the {@link DS_CalendarV1} for the specified design layout name
	 * @param layoutname
	 * @throws EntityNotFoundException 
	 */
	public DS_CalendarV1 getDesignStyleCalendar(String layoutname) throws EntityNotFoundException;

	/**
	 * Returns only the design metadata for the {@link DesignStyle} of the specified dispalyname (layoutname)
	 * @param layoutname
	 * @throws IOException 
	 */
	public @NotInMain DS_MetaData getDesignStyleMeta(String layoutname) throws IOException ;

}
