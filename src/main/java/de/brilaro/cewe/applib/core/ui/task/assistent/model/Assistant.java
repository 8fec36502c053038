package de.brilaro.cewe.applib.core.ui.task.assistent.model;

import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.resources.designstyle.StyleCalendar;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The assistants' configuration read from raw/cewe_assistent (root element "assistent"): per
 * product the order in which papers, bindings and calendar styles are offered. Layout:
 * <pre>
 * &lt;assistent&gt;
 *   &lt;photobook&gt;&lt;paper&gt;&lt;item .../&gt;...&lt;/paper&gt;&lt;binding&gt;&lt;item .../&gt;...&lt;/binding&gt;&lt;/photobook&gt;
 *   &lt;poster&gt;&lt;paper&gt;...&lt;/paper&gt;&lt;/poster&gt;
 *   &lt;calendar&gt;&lt;paper&gt;...&lt;/paper&gt;&lt;style size_paper="..."&gt;&lt;item .../&gt;&lt;/style&gt;...&lt;/calendar&gt;
 * &lt;/assistent&gt;
 * </pre>
 * A missing section reads as an empty one, so callers get empty lists instead of null.
 */
@Root(name = "assistent")
public class Assistant {
	@Element(name = "photobook")
	private Photobook photobook;

	@Element(name = "poster")
	private Poster poster;

	@Element(name = "calendar")
	private PhotoCalendar photoCalendar;

	public Assistant() {
	}

	public Photobook getPhotobook() {
		return photobook != null ? photobook : new Photobook();
	}

	public Poster getPoster() {
		return poster != null ? poster : new Poster();
	}

	public PhotoCalendar getPhotoCalendar() {
		return photoCalendar != null ? photoCalendar : new PhotoCalendar();
	}

	/**
	 * An ordered list of offered items (e.g. papers).
	 */
	public static class Items {
		/**
		 * Each item child of the wrapping element (paper or binding) becomes one Item, kept in
		 * document order.
		 */
		@ElementList(entry = "item")
		private List<Item> items;

		public Items() {
		}

		public List<Item> getItems() {
			return items != null ? items : new ArrayList<>();
		}
	}

	@Root(name = "photobook")
	public static class Photobook {
		@Element(name = "paper")
		private Items paper;

		@Element(name = "binding")
		private Items binding;

		public Photobook() {
		}

		public Items getPaper() {
			return paper != null ? paper : new Items();
		}

		public Items getBinding() {
			return binding != null ? binding : new Items();
		}
	}

	@Root(name = "poster")
	public static class Poster {
		@Element(name = "paper")
		private Items paper;

		public Poster() {
		}

		public Items getPaper() {
			return paper != null ? paper : new Items();
		}
	}

	@Root(name = "calendar")
	public static class PhotoCalendar {
		@Element(name = "paper")
		private Items paper;

		/**
		 * Unlike paper, styles has no wrapper element: the style entries sit directly inside
		 * calendar, each read as a StyleCalendar with its size_paper attribute and its items.
		 */
		@ElementList(entry = "style")
		private List<StyleCalendar> styles;

		public PhotoCalendar() {
		}

		public Items getPaper() {
			return paper != null ? paper : new Items();
		}

		public List<StyleCalendar> getStyles() {
			return styles != null ? styles : new ArrayList<>();
		}
	}
}
