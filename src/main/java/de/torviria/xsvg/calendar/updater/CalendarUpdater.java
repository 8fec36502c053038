package de.torviria.xsvg.calendar.updater;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.calendar.ResourceBundleProvider;
import de.torviria.xsvg.calendar.ResourceProvider;
import de.torviria.xsvg.calendar.holiday.BuildInHolidays;
import de.torviria.xsvg.calendar.holiday.Holidays;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGAttribute;
import de.torviria.xsvg.xml.XLinkAttribute;
import de.brilaro.core.text.UtilText;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Die CalendarUpdater Klasse liest SVGDokumente ein und legt beim Einlesen
 * veraenderte Texte und Bilder fuer Holidays unter. Ausserdem koennen die
 * dargestellten Monate und Jahre festgelegt werden. Durch eine 'setup()'
 * Methode werden die Daten die veraendert werden sollen festgelegt und durch
 * einen 'update()' wird die Darstellung/der Suchbaum, das DOM-Dokument, mit
 * jeweils neuen oder vordefinierten Daten gefuelt. Nachdem ein(e) DOM oder
 * Dokument geladen wurde, brauch nun nur noch ein 'update()' aufgerufen werden.
 * 
 * Die CalendarUpdater-Klasse, genauer die der implementierenden Klassen,
 * verarbeitet generell Keys der Form prefix_property_Subproperty.
 * Subproperty ist nicht zwingend.
 */
public class CalendarUpdater {

	/**
	 * Removed before DISPLAY_NONE in setImage. The reverse order would leave a lone ";" behind.
	 */
	private static final String DISPLAY_NONE = "display:none";

	private static final String DISPLAY_NONE_SEP = "display:none;";

	private final static String STYLE_SEP = ";";

	/**
	 * Parses the last character as a digit, for example "holiday052" gives 2. Throws
	 * NumberFormatException if it is not a digit.
	 */
	public static int lastAsInt(String text) {
		return Integer.parseInt(text.substring(text.length() - 1));
	}

	/**
	 * Parses the last two characters, for example "day05" gives 5 and "week-1" gives -1. Keys
	 * ending in "-1" are how negative indices reach the updaters.
	 */
	public static int lastTwoAsInt(String text) {
		return Integer.parseInt(text.substring(text.length() - 2));
	}

	/**
	 * Changes only an element with no children or with exactly one text node. Elements with other
	 * child nodes keep their content.
	 */
	public static void setText(final Element element, final String newText) {
		if (element.getChildNodes().getLength() == 1
				&& element.getFirstChild() instanceof Text) {
			final Text textNode = (Text) element.getFirstChild();
			textNode.setData(newText);
		} else if (element.getChildNodes().getLength() == 0) {
			element.appendChild(element.getOwnerDocument()
					.createTextNode(newText));
		} else {
			// we have some other kind of ui element
		}
	}

	/**
	 * A blank path hides the image and keeps the old link; a non-blank path sets the link and
	 * shows the image again. Stripping first keeps repeated calls from stacking entries, for
	 * example "opacity:1" becomes "opacity:1;display:none;" only once.
	 */
	public static void setImage(Element image, final String pathOrUri) {
		String readValue = DOMUtil.hasAttribute(image, SVGAttribute.STYLE) ? DOMUtil
				.getAttributeString(image, SVGAttribute.STYLE) : "";
		readValue = readValue.replaceAll(DISPLAY_NONE_SEP, "");
		readValue = readValue.replaceAll(DISPLAY_NONE, "");

		if (UtilText.isNotBlank(pathOrUri)) {
			DOMUtil.setAttributeString(image, XLinkAttribute.HREF, pathOrUri);
			DOMUtil.setAttributeString(image, SVGAttribute.STYLE, readValue);
		} else {
			if (!readValue.isEmpty() && !readValue.endsWith(STYLE_SEP)) {
				readValue += STYLE_SEP;
			}
			readValue += DISPLAY_NONE_SEP;
			DOMUtil.setAttributeString(image, SVGAttribute.STYLE, readValue);
		}
	}

	private URI documentURI;

	private int month;
	private Holidays holidays;
	private Locale locale;

	// die eigentlichen Updater von unterschiedlichen Kalender-Arten(Blöcke,
	// Listenweise)
	private final List<PartialCalendarUpdater> updaters;
	private ResourceProvider resources;
	private Element root;

	private int year;

	public CalendarUpdater(List<PartialCalendarUpdater> updaters, Element root) {
		this.updaters = updaters;
		this.root = root;
	}

	public CalendarUpdater(final Locale locale) {
		this(ResourceBundleProvider.getDefault(locale), locale);
	}

	public CalendarUpdater(final ResourceProvider resources, final Locale locale) {
		this(resources, locale, Holidays.getEmptyHolidays(locale));
	}

	/**
	 * The same holidays instance goes to every block and list sub-updater, so setup(Holidays) must
	 * edit it in place rather than replace it.
	 */
	public CalendarUpdater(final ResourceProvider resources,
			final Locale locale, Holidays holidays) {
		this.resources = resources;
		this.holidays = holidays;
		this.locale = locale;
		this.updaters = new ArrayList<>(3);

		// Liste mit Blöcken des Prefix 'pm_','cm_','nm_' to update - also
		// months/days of the Calendar grouped in weeks
		// pm=previous,cm=current,nm=next (displays only a month)
		updaters.add(new BlockCalendarUpdater(locale, "pm_", this.resources,
				MonthAddonHandler.getHandler(-1), holidays));
		updaters.add(new BlockCalendarUpdater(locale, "cm_", this.resources,
				MonthAddonHandler.getHandler(0), holidays));
		updaters.add(new BlockCalendarUpdater(locale, "nm_", this.resources,
				MonthAddonHandler.getHandler(1), holidays));

		// Liste von Month/Day Prefixes und ListUpdater to update - string in
		// Child-Elements
		updaters.add(new ListCalendarUpdater(locale, "lcm_", this.resources,
				MonthAddonHandler.getHandler(0), holidays));

		updaters.add(new ListCalendarUpdater(locale, "lpm_", this.resources,
				MonthAddonHandler.getHandler(-1), holidays));
		updaters.add(new ListCalendarUpdater(locale, "lnm_", this.resources,
				MonthAddonHandler.getHandler(1), holidays));

		// Block- und Listen-Updater fuer jeden einzelnen Monat (m00_ bis m11_)
		for (int i = 0; i < Calendar.DECEMBER + 1; i++) {
			String prefix = "m" + String.format("%02d_", i);
			updaters.add(new BlockCalendarUpdater(locale, prefix,
					this.resources, MonthAddonHandler.getHandler(i), holidays));
			updaters.add(new ListCalendarUpdater(locale, "l" + prefix,
					this.resources, MonthAddonHandler.getHandler(i), holidays));
		}

		// cover handling
		updaters.add(new CoverCalendarUpdater(locale, "cov_", this.resources,
				MonthAddonHandler.getHandler(0)));
	}

	/**
	 * Builds fresh sub-updaters but shares the resources and the holidays instance, so
	 * setup(Holidays) on the copy also changes the source. Year and month are then replayed.
	 */
	public CalendarUpdater(final CalendarUpdater updater) {
		this(updater.resources, updater.locale, updater.holidays);
		setup(updater.year, updater.month);
	}

	/**
	 * Depth first. An element is updated before its children are visited.
	 */
	private void searchAndUpdate(final Element element) {
		// we go along all subnodes and search for a property with an alternative
		// text
		if (element.hasAttributeNS("http://www.torviria.de/xsvg/1.0", "cal")) {
			final String key = element.getAttributeNS(
					"http://www.torviria.de/xsvg/1.0", "cal");

			update(element, key);
		}

		final NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				searchAndUpdate((Element) nodes.item(i));
			}
		}
	}

	public ResourceProvider getResourceProvider() {
		return resources;
	}

	public Locale getLocale() {
		return locale;
	}

	public Holidays getHolidays() {
		return holidays;
	}

	public int getMonth() {
		return month;
	}

	public int getYear() {
		return year;
	}

	/**
	 * Has to run before update() so every sub-updater computes its dates for this year and month.
	 */
	public void setup(final int year, final int month) {
		this.year = year;
		this.month = month;
		for (final PartialCalendarUpdater updater : updaters) {
			updater.setup(year, month);
		}
	}

	public void setup(final Holidays holidays) {
		// Edited in place because the sub-updaters hold this same instance.
		this.holidays.clear();
		this.holidays.addAll(holidays);
	}

	/**
	 * Setzt die eingebauten Feiertage fuer die Locale dieses Updaters.
	 */
	public void setup(final BuildInHolidays holidays) {
		setup(Holidays.getBuiltInHolidays(locale, holidays));
	}

	/**
	 * Embedding runs before the traversal, so the walk sees the tree as it stands after embedding.
	 */
	public void update() {
		embedIfRequiered(root, documentURI);
		searchAndUpdate(root);
	}

	private void embedIfRequiered(Element root, URI tmp) {
		try {
			CalendarEmbedder.embedIfRequired(root, tmp);
		} catch (CeWeSVGDocumentException e) {
			// The checked exception is rethrown unchecked, so update() declares no checked
			// exceptions.
			throw new IllegalStateException(e);
		}
	}

	// aktualisiere uebergebene(geladene) Dokument:
	public void update(final CeWeSVGDocument document) {
		try {
			final Document doc = document.getDom();
			update(doc.getDocumentElement(), document.getDocumentURI());
			// The modified DOM is written back to the document after the update.
			document.setDom(doc);
		} catch (CeWeSVGDocumentException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(final Element rootElement, URI tmp) {
		// suchbaum bzw. root, URI der Datei
		this.root = rootElement;
		// Kept so that a later update() without arguments reuses this root and URI.
		this.documentURI = tmp;
		update();
	}

	/**
	 * Aktualisiere SVG-Text- und -Image-Elemente.
	 */
	private void update(final Element element, String key) {
		// Updaters are tried in list order, and the first whose prefix starts the key gets the key
		// without the prefix. A null prefix takes any key and ends the search. Keys matching no
		// prefix are ignored. None of the prefixes set in the constructor is a prefix of another,
		// so the order there does not decide the match.
		for (final PartialCalendarUpdater updater : updaters) {
			final String prefix = updater.getPrefix();

			if (prefix == null) {
				updater.update(element, key);
				return;
			} else {
				if (key.startsWith(prefix)) {
					key = key.substring(prefix.length());
					updater.update(element, key);
					break;
				}
			}
		}
	}

	/**
	 * Drops a query part, for example "img/a.png?v=2" gives "img/a.png". A leading '?' at index 0,
	 * or a blank value, returns the input unchanged.
	 */
	public static String getURLPartOfImage(final String readValue) {
		if (UtilText.isBlank(readValue)) {
			return readValue;
		}
		final int indexOf = readValue.indexOf('?');
		if (indexOf > 0) {
			return readValue.substring(0, indexOf);
		} else {
			return readValue;
		}
	}

	/**
	 * Gibt fuer die uebergebene Calendar-Element-ID, id vom Tag der Klicks, den
	 * Tag zurueck.
	 */
	public Date findDayForClickId(String clickId) {
		// Expects ids like "cm_clickday05". The first non-null date wins, and the result is null
		// if no updater yields one.
		for (final PartialCalendarUpdater updater : updaters) {
			final String prefix = updater.getPrefix();
			Date date = null;

			if (prefix == null) {
				if (clickId.startsWith("clickday"))
					date = updater.getClickDay(clickId);
			} else {
				if (clickId.startsWith(prefix)) {
					clickId = clickId.substring(prefix.length());
					if (clickId.startsWith("clickday"))
						date = updater.getClickDay(clickId);
				}
			}
			if (date != null)
				return date;
		}
		return null;
	}
}
