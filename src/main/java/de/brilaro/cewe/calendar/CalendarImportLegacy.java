package de.brilaro.cewe.calendar;


import de.brilaro.cewe.mcfwdyV47.Area;
import de.brilaro.cewe.mcfwdyV47.HtmlTextEditorMCF;
import de.brilaro.cewe.mcfwdyV47.PageLayer;
import de.brilaro.cewe.mcfwdyV47.ProductConfiguration;
import de.brilaro.cewe.ppm.migration.mcf47.ProjectProcessorLegacy;
import de.brilaro.cewe.ppm.migration.mcf47.Properties;
import de.brilaro.cewe.ppm.migration.mcf47.Property;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.html.BlockElement;
import de.brilaro.html.Color;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.Err;
import std.ExceptionalFunction;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Path;

/**
 * Migration step 1: converts a legacy mcf project with its project.xml into the ppm calendar model
 * and saves it.
 */
public class CalendarImportLegacy extends ProjectProcessorLegacy {
	private CWProjectCalendar mPm;

	public CalendarImportLegacy(CWProjectCalendar pm) {
		super(pm.getCWResources());
		mPm = pm;
	}


	/**
	 * Order matters here. Properties are indexed first, then old mcf versions are patched, then
	 * project.xml gains calendar properties, and only then does conversion run. Any exception is
	 * logged and returned as an error, never thrown.
	 */
	@Override public Result<None, DSErr> apply(DataSourceTransaction t) {
		try {
			//get legacy files
			Path mcf = getFirstChildEndsWith(t, Path.getRoot(), ".mcf");
			ProjectProcessorLegacy.LegacyPhotoProject projectXml = parseLegacyProjectXML(t, getFirstChildEndsWith(t, Path.getRoot(), "project.xml"));

			//get all properties parsed for faster access
			getProperties(projectXml);

			//read and pre manipulate mcf
			ProductConfiguration mcfModelCalendar = parseMCF(t, mcf);

			// Only mcf versions "3.0" and "4.0" need the text area rewrite; newer versions skip
			// it.
			if (mcfModelCalendar.getVersion().equals("4.0") || mcfModelCalendar.getVersion().equals("3.0")) {
				migrate_4_5(mcfModelCalendar);
			}
			//convert project.xml
			migrate_5_6(t, mcfModelCalendar, projectXml);

			//convert the mcf to the ppm model
			ProjectDocumentCalendar converted = new CalendarMCFv47_to_PPMv1Converter(getCWResources(), mPm).convert(mcfModelCalendar, projectXml);

			mPm.setModel(converted);
			// Saved as Maintenance, unlike the Auto save used for new projects.
			mPm.save(CWProject.SafeKind.Maintenance);

			return Result.none();
		} catch (Exception e) {
			e.printStackTrace();
			return Result.err(DSErr.auto(e));
		}
	}

	@Override public JSONObject describe() {
		return new JSONObject();
	}

	private ProductConfiguration parseMCF(DataSourceTransaction dst, Path mcf) throws IOException {
		Result<ProductConfiguration, DSErr> result = DS.read(dst, mcf
			, new ExceptionalFunction<Result<ProductConfiguration, DSErr>, InputStream, IOException>() {
				@Override
				public Result<ProductConfiguration, DSErr> apply(InputStream stream) throws IOException {
					try {

						Document document = XMLHelper.load(stream);
						XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
						ProductConfiguration unmarshal = unmarshaller.unmarshal(document.getDocumentElement(), ProductConfiguration.class);
						return Result.ok(unmarshal);
					} catch (Exception e) {
						throw new IOException(e);
					}
				}
			});


		if (!result.isOk()) {
			// Turns a read error into an IOException so this method reports failure one way only.
			throw new IOException(new Err.ErrException(result.getErr(), 0x0));
		}

		return result.get();
	}

	/**
	 * For every free text area, corrects the font name "Arrezzo" to "Arezzo". It then resets
	 * alignment to LEFT for spine text and TOP_LEFT otherwise, and invalidates the editor so the
	 * change is re-laid out.
	 */
	private void migrate_4_5(ProductConfiguration mcfModelCalendar) {
		List<PageLayer> pageLayers = mcfModelCalendar.getPageLayers();
		for (PageLayer pageLayer : pageLayers) {

			List<Area> areas = pageLayer.getAreas();
			for (Area area : areas) {
				if ("FREETEXTAREA".equalsIgnoreCase(area.getAreaType())) {
					if (area.getText() != null) {
						String htmlFormattingWithText = area.getText().getHtmlFormattingWithText();
						if (htmlFormattingWithText != null) {
							if (htmlFormattingWithText.contains("Arrezzo")) {
								htmlFormattingWithText = htmlFormattingWithText.replace("Arrezzo", "Arezzo");
								area.getText().setHtmlFormattingWithText(htmlFormattingWithText);
							}
						}
						HtmlTextEditorMCF textEditor = new HtmlTextEditorMCF(area);
						if (area.getText().isSpineText()) {
							textEditor.setAlignment(BlockElement.InlineElementLayouter.Mode.LEFT);
						} else {
							textEditor.setAlignment(BlockElement.InlineElementLayouter.Mode.TOP_LEFT);
						}
						textEditor.invalidate();
					}
				}
			}
		}

	}

	private static final java.util.regex.Pattern CSS_RULE = java.util.regex.Pattern.compile("([^{}]+)\\{([^}]*)\\}");
	private static final java.util.regex.Pattern CSS_BACKGROUND_SELECTOR = java.util.regex.Pattern.compile("(\\.cal_background\\b)|(=\\s*[\"']?cal_background[\"']?\\s*\\])");
	private static final java.util.regex.Pattern CSS_FILL = java.util.regex.Pattern.compile("(?:^|;)\\s*fill\\s*:\\s*([^;]+)");

	/**
	 * The fill color (0xRRGGBB) of the first CSS rule whose selector names the value
	 * "cal_background" (class or attribute selector); colors as #rgb, #rrggbb or rgb(r, g, b).
	 *
	 * @return the color, or null if there is no such rule or its fill is no plain color
	 */
	static Integer findBackgroundFill(String css) {
		if (css == null) {
			return null;
		}
		java.util.regex.Matcher rule = CSS_RULE.matcher(css);
		while (rule.find()) {
			if (!CSS_BACKGROUND_SELECTOR.matcher(rule.group(1)).find()) {
				continue;
			}
			java.util.regex.Matcher fill = CSS_FILL.matcher(rule.group(2));
			if (fill.find()) {
				return parseCssColor(fill.group(1).trim());
			}
		}
		return null;
	}

	static Integer parseCssColor(String v) {
		String s = v.replace("!important", "").trim().toLowerCase();
		try {
			if (s.startsWith("#") && s.length() == 4) {
				int r = Integer.parseInt(s.substring(1, 2), 16);
				int g = Integer.parseInt(s.substring(2, 3), 16);
				int b = Integer.parseInt(s.substring(3, 4), 16);
				return (r * 17 << 16) | (g * 17 << 8) | (b * 17);
			}
			if (s.startsWith("#") && s.length() == 7) {
				return Integer.parseInt(s.substring(1), 16);
			}
			if (s.startsWith("rgb(") && s.endsWith(")")) {
				String[] parts = s.substring(4, s.length() - 1).split(",");
				int[] c = new int[3];
				for (int i = 0; i < 3; i++) {
					String part = parts[i].trim();
					c[i] = part.endsWith("%") ? Math.round(Float.parseFloat(part.substring(0, part.length() - 1)) * 2.55f)
							: Integer.parseInt(part);
				}
				return (c[0] << 16) | (c[1] << 8) | c[2];
			}
		} catch (RuntimeException e) {
			return null;
		}
		return null;
	}

	/**
	 * Finds the first CSS rule in an svg whose selector has an attribute valued "cal_background",
	 * and returns that rule's fill colour. Returns null if none is found.
	 */
	private String tryAndParseColor(DataSourceTransaction t) {

		return tryAndParse(t, new ParseJob<String>() {
			@Override public String deriveData(XMLDocument doc) throws Exception {
				XMLElement defs = doc.getDocumentElement().getChildElement("defs");
				List<XMLElement> styles = defs.getChildElements("style");
				for (XMLElement p : styles) {
					if ("text/css".equalsIgnoreCase(p.getAttribute("type"))) {
						String css = p.getCharacterData();
						Integer fill = findBackgroundFill(css);
						if (fill != null) {
							String colorStr = Color.convert(fill);
							LoggerFactory.getLogger(getClass()).warn("found background color in css: " + colorStr);
							return colorStr;
						}
					}
				}


				return null;
			}
		});
	}

	/**
	 * Tries to parse the used calendar's start year from an SVG image file in the legacy project structure.
	 *
	 * @return The first found year in the documents, or null, if none could be parsed
	 */
	private Integer tryAndParseYear(DataSourceTransaction t) {
		return tryAndParse(t, new ParseJob<Integer>() {
			@Override public Integer deriveData(XMLDocument doc) throws Exception {
				RefInt holder = new RefInt();
				doc.getDocumentElement().eachElement(new XMLDocument.ElementVisitor() {
					@Override public boolean onVisit(XMLElement p) {
						if ("tspan".equals(p.getName()) && "cal_year".equals(p.getAttribute("class")) && "cov_start_year".equals(p.getAttribute("cewe:cal"))) {
							// This should be the element we are looking for!
							holder.set(Integer.parseInt(p.getTextContent()));
							return false;
						}
						return true;
					}
				});
				// A year of 0 counts as not found, so a parsed "0" also gives null.
				if (holder.get() == 0) {
					return null;
				}
				return holder.get();
			}
		});
	}

	/**
	 * Tries to get {@link Property} value from the svgs in the images folder, using the {@link ParseJob#deriveData(XMLDocument)}-method of the given job.
	 * Returns the first non null value; stops at the first svg that fails to parse.
	 *
	 * @param t        the connection transaction to the underlying DataSource
	 * @param parseJob the job that derives the {@link Property}'s value from the svg
	 * @return the calculated {@link Property}'s value, or null
	 */
	private <E> E tryAndParse(DataSourceTransaction t, ParseJob<E> parseJob) {
		// If the images folder is missing or cannot be listed, the result is null rather than an
		// error.
		Result<List<DTO>, DSErr> list = DS.list(t, Path.createChild(Path.getRoot(), "images"));
		if (list.hasErr()) {
			return null;
		}
		for (DTO dto : list.get()) {
			if (!dto.get(DTId.class).get().toPath().toString().endsWith(".svg")) {
				continue;
			}
			try {
				Result<E, DSErr> derivedData = DS.read(t, dto.get(DTId.class).get(), new ExceptionalFunction<Result<E, DSErr>, InputStream, IOException>() {
					@Override
					public Result<E, DSErr> apply(InputStream inputStream) throws IOException {
						try {
							XMLDocument doc = XML.load(inputStream);
							E s1 = parseJob.deriveData(doc);
							return Result.ok(s1);
						} catch (Exception e) {
							throw new IOException(e);
						}
					}
				});
				if (!derivedData.isOk()) {
					throw new IOException(new Err.ErrException(derivedData.getErr(), 0x0));
				}
				if (derivedData.get() != null) {
					return derivedData.get();
				}

			} catch (IOException e) {
				//log to be able to identify problems in bug reports
				LoggerFactory.getLogger(getClass()).warn("failed to parse svgs", e);
				// Stops at the first failing svg, so any later svgs are never tried.
				break;
			}

		}
		return null;
	}

	/**
	 * Moves the calendar specific properties of the legacy project into its calendar properties. The background color
	 * is taken from the calendar_background property or, if missing, parsed from the svgs.
	 */
	private void migrate_5_6(DataSourceTransaction t, ProductConfiguration mcfModelCalendar, LegacyPhotoProject projectXml) {

		//parsing of other calendar specific properties

		if (projectXml.getPropertiesCalendar() == null) {
			Properties properties = new Properties();
			Property calendarBackground = projectXml.getProperties().getProperty("calendar_background");
			if (calendarBackground != null) {
				//migrating legacy style to 12 new backgrounds
				String rgb = calendarBackground.getValue();
				List<Property> p = new ArrayList<>();
				// Writes 13 entries, keys "0" through "12", all with the same colour.
				for (int i = 0; i <= 12; i++) {
					Property aPort = new Property();
					aPort.setKey(i + "");
					aPort.setValue(rgb);
					p.add(aPort);
				}
				properties.setProperties(p);
			} else {
				//finally try to parse the background color from svg
				String rgb = tryAndParseColor(t);
				//now check if we parsed a color from svg
				if (rgb != null) {
					List<Property> p = new ArrayList<>();
					//set it for all 12 months
					for (int i = 0; i <= 12; i++) {
						Property aPort = new Property();
						aPort.setKey(i + "");
						aPort.setValue(rgb);
						p.add(aPort);
					}
					properties.setProperties(p);
				}
			}

			LegacyCalendarBackground background = new LegacyCalendarBackground();
			background.setProperties(properties);
			LegacyPropertiesCalendar calendar = new LegacyPropertiesCalendar();
			projectXml.setPropertiesCalendar(calendar);
			calendar.setCalendarBackground(background);
			//project properties
			List<Property> p = new ArrayList<>();
			Property startYear = projectXml.getProperties().getProperty("calendar_start_year");
			if (startYear == null) {
				Integer syear = tryAndParseYear(t);
				if (syear == null) {
					// Falls back to the current year when neither the property nor the svgs give
					// one.
					syear = Calendar.getInstance().get(Calendar.YEAR);
				}
				startYear = new Property();
				startYear.setKey("calendar_start_year");

				startYear.setValue(syear.toString());
			}
			//never do this twice in a rundown, this will not be what you want ...
			projectXml.getProperties().getProperties().remove(startYear);
			p.add(startYear);
			Property startMonth = projectXml.getProperties().getProperty("calendar_start_month");

			if (startMonth == null) {
				// The start month defaults to 0 when the property is absent.
				Integer smonth = 0;
				if (smonth == null) {
					smonth = 0;
				}
				startMonth = new Property();
				startMonth.setKey("calendar_start_month");
				startMonth.setValue(smonth.toString());
			}
			//never do this twice in a rundown, this will not be what you want ...
			projectXml.getProperties().getProperties().remove(startMonth);
			p.add(startMonth);
			Property holidays = projectXml.getProperties().getProperty("calendar_holidays");
			if (holidays == null) {
				holidays = new Property();
				holidays.setKey("calendar_holidays");
				holidays.setValue(false + "");
			}
			//never do this twice in a rundown, this will not be what you want ...
			projectXml.getProperties().getProperties().remove(holidays);
			p.add(holidays);
			Property locale = projectXml.getProperties().getProperty("calendar_locale");
			if (locale == null) {
				locale = new Property();
				locale.setKey("calendar_locale");
				// The default locale is the device's current locale, in Locale.toString form, for
				// example "de_DE".
				locale.setValue(Locale.getDefault().toString());
			}
			//never do this twice in a rundown, this will not be what you want ...
			projectXml.getProperties().getProperties().remove(locale);
			p.add(locale);

			Properties properties1 = new Properties();
			properties1.setProperties(p);
			calendar.setProperties(properties1);


			// The legacy background property is dropped, since its colour now lives in the
			// calendar background.
			projectXml.getProperties().getProperties().remove(calendarBackground);
		}
	}

	/**
	 * Derives one value from a parsed svg. Null means "not in this file", so the next svg is
	 * tried.
	 */
	private interface ParseJob<E> {
		E deriveData(XMLDocument doc) throws Exception;
	}
}
