/*
 * Converts a legacy MCF product configuration into a calendar project document, and refuses any
 * product whose article is not in the Calendar category. The two-argument convert resolves the
 * article. convertAsCalendar then checks for exactly 13 page layers, picks a design style, turns
 * the legacy calendar properties into settings, and lets a CalendarEditor build the calendar
 * inside a data-source transaction. After that, each page layer is mapped to the cover or to a
 * month group, that group's USER subgroup is cleared, and the layer's image and free-text areas
 * are converted into it. The single-argument convert inherited from WDYConverter always throws, so
 * callers need the overload that also takes the legacy photo project.
 */
package de.brilaro.cewe.calendar;

import de.brilaro.cewe.mcfwdyV47.Area;
import de.brilaro.cewe.mcfwdyV47.PageLayer;
import de.brilaro.cewe.mcfwdyV47.ProductConfiguration;
import de.brilaro.cewe.mcfwdyV47.WDYConverter;
import de.brilaro.cewe.ppm.migration.mcf47.ProjectProcessorLegacy;
import de.brilaro.cewe.ppm.migration.mcf47.Property;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLProcessingInstruction;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import std.ExceptionalFunction;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Provides a conversion class from MCF v47 to PPMv1
 */
public class CalendarMCFv47_to_PPMv1Converter extends WDYConverter {

    public CalendarMCFv47_to_PPMv1Converter(
            CWResources resources, CWProject targetPispoProject) { super(resources, targetPispoProject); }

    /**
     * Always throws a RuntimeException, because conversion needs the legacy photo project and only
     * the two-argument overload receives it.
     */
    @Override
    public ProjectDocument convert(ProductConfiguration productConfiguration)
            throws IllegalArgumentException, ProjectDocument.ValidationException, EntityNotFoundException, IOException {
        throw new RuntimeException("use the other");
    }

    /**
     * Resolves the article id from the configuration's product name and proceeds only when that
     * article's categories include Calendar. Otherwise it throws an IllegalArgumentException that
     * names the article id.
     */
    public ProjectDocumentCalendar convert(
            ProductConfiguration productConfiguration,
            ProjectProcessorLegacy.LegacyPhotoProject photoproject) throws IllegalArgumentException, ProjectDocument.ValidationException, EntityNotFoundException, IOException {
        String type = productConfiguration.getProductname();
        int articleIdByType = getCWResources().getArticleProvider().getArticleByType(type);

        if (getCWResources().getArticleProvider().getArticleCategories(articleIdByType).contains(ArticleCategory.Calendar)){
            return convertAsCalendar(getCWResources(), productConfiguration, photoproject);
        } else {
            throw new IllegalArgumentException("can only convert calendars and this is not: " + articleIdByType);
        }
    }

    /**
     * Creates a new ProjectDocumentCalendar from the ProductConfiguration with <tt>ProductConfiguration.getProductname()</tt> as article
     * id into the ProjectSource target.
     *
     * The ProjectDocument is a Calendar article.
     *
     * Areas and texts will be copied.
     * @param resources the cw resources
     * @param productConfiguration The ProductConfiguration created by WDY which is a working-document
     * @param photoproject the photoproject where to take the information from
     * @return returns the created document
     * @throws EntityNotFoundException if the calendar design style could not be resolved
     * @throws ProjectDocument.ValidationException not likely
     * @throws IOException if the data source or the asset provider has failed from io (e.g. permission, unavailable, etc.)
     */
    private ProjectDocumentCalendar convertAsCalendar(
            CWResources resources, ProductConfiguration productConfiguration, ProjectProcessorLegacy.LegacyPhotoProject photoproject)
            throws EntityNotFoundException, ProjectDocument.ValidationException, IOException {
        int articleIdByType = resources.getArticleProvider().getArticleByType(productConfiguration.getProductname());

        // A null list is rejected here, and so is any list without exactly 13 page layers. The
        // loop below maps page number 0 to the cover group and every other number to a month
        // group.
        if (productConfiguration.getPageLayers() == null || productConfiguration.getPageLayers().size() != 13) {
            throw new RuntimeException("mcf is not valid, expected exact 13 pages");
        }

        String style = guessDesignStyle(productConfiguration);

        // Reads the calendar properties and title directly, so a null photoproject fails here with
        // a NullPointerException. Problems inside the properties are handled by convertSettings,
        // which falls back to defaults.
        CalendariumSettings settings = convertSettings(photoproject.getPropertiesCalendar(), style);
        String title = photoproject.getTitle();

        CalendarEditor calendarEditor = CalendarEditor.create(getCWResources(), articleIdByType, title, settings);
        // Runs updateCalendar in a transaction at the best isolation level. Any exception it
        // throws becomes a NoData DSErr, so it leaves the lambda as a Result instead of escaping.
        Result<None, DSErr> ret = getProjectSource().getData().execute(DataSource.IsolationLevel.Best, t -> {
            try {
                calendarEditor.updateCalendar(t, settings, true);
                return Result.none();
            } catch (Exception ex) {
                return Result.err(new DSErr(DSErr.DSErrType.NoData, ex));
            }
        });
        // A failed transaction is raised as an IOException that carries the wrapped error as its
        // cause, before any page layer is converted.
        if (ret.hasErr()) {
            throw new IOException("updating project failed", ret.getErr().asException());
        }

        for (PageLayer pageLayer : productConfiguration.getPageLayers()) {
            int pageNumber = pageLayer.getPagenr();
            final GroupId groupId;
            if (pageNumber == 0) {
                groupId = GroupId.Cover;
            } else {
                groupId = GroupId.getMonth(pageNumber);
            }
            // Empties the USER subgroup of the target group before the layer's areas are added, so
            // the converted areas are not mixed with content already left in that subgroup.
            calendarEditor.getDocument().clearGroup(groupId, SubGroupId.USER());

            convertAreas(calendarEditor, groupId, pageLayer);

        }
        return calendarEditor.getDocument();
    }

    /**
     * trys to use the designStyle from MCF, otherwise scans the SVGs of the images folder for a style sheet reference
     * @param mcf the product configuration
     * @return the design style id, or a default one if none could be determined
     */
    private String guessDesignStyle(ProductConfiguration mcf) {
        final DataSource ds = getProjectSource().getData();
        try {
            // The first choice is the MCF's own design style. A null lookup result is turned into
            // an exception, so that, like a lookup failure, it falls through to the SVG scan
            // below.
            final String designStyle = mcf.getDesignStyle();
            DS_CalendarV1 v1 = getCWResources().getStyleProvider().getDesignStyleCalendar(designStyle);
            if (v1 == null) {
                throw new RuntimeException("contract should throw entity not found exception for " + designStyle);
            }

            return designStyle;
        } catch (Exception ex) {
            // ok its not correct, so lets try to guess from images folder SVG, but we do not know if they are template or not, but we do not care anyway
            try {
                // Fallback: each entry of the images folder whose path ends in ".svg" is read, and
                // its processing instructions are searched for an href ending in ".css". The first
                // such style that the style provider resolves is returned.
                List<? extends DTO> list = DS.list(ds, Path.create("images")).get();
                for (DTO dto : list) {
                    Id id = dto.get(DTId.class).get();
                    if (id.toPath().toString().endsWith(".svg")) {
                        try {
                            Result<String, DSErr> name = DS.read(ds, id, new ExceptionalFunction<Result<String, DSErr>, InputStream, IOException>() {
                                @Override
                                public Result<String, DSErr> apply(InputStream in) throws IOException {
                                    try {
                                        XML doc = XML.load(in);
                                        for (XMLProcessingInstruction instructions : doc.getProcessingInstructions()) {
                                            String href = instructions.getParameters().get("href");
                                            if (href != null) {
                                                if (href.endsWith(".css")) {
                                                    // Strips the four-character ".css" suffix, so an
                                                    // href of "abc.css" yields the candidate id "abc".
                                                    String designStyle = href.substring(0, href.length() - 4);
                                                    DS_CalendarV1 v1 = getCWResources().getStyleProvider().getDesignStyleCalendar(designStyle);
                                                    if (v1 == null) {
                                                        throw new RuntimeException("contract should throw entity not found exception for " + designStyle);
                                                    }
                                                    return Result.ok(designStyle);
                                                }
                                            }
                                        }
                                    } catch (Throwable t) {
                                        // Parse and lookup failures are logged and rethrown as an
                                        // IOException. The empty catch below swallows them, so the
                                        // scan moves on to the next SVG.
                                        logger.warn("failed to parse " + dto.get(DTId.class).get(), t);
                                        throw new IOException(t);
                                    }
                                    // An SVG without a matching stylesheet instruction yields
                                    // ok(null), which the check below treats as no result.
                                    return Result.ok(null);
                                }
                            });
                            if (name.isOk() && name.get() != null) {
                                return name.get();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                // Reaching this line means no SVG gave a resolvable style. The throw is caught
                // just below and logged, and the method then returns the fixed fallback id.
                throw new RuntimeException("scanned throug images-folder, but found no useable designstyle");

            } catch (Exception ex2) {
                logger.error("failed to determine designStyle", ex2);
            }

            // just something, does not really matter
            return "488-CAL11-SF";
        }
    }

    /**
     * Builds settings from the legacy properties calendar_start_year, calendar_start_month,
     * calendar_holidays and calendar_locale, and uses the given design style as the design id. Any
     * exception, such as a NumberFormatException from a non-numeric year, discards the partial
     * result. Defaults are returned instead: January of the current year, no holidays, the German
     * locale and the same design id.
     */
    private CalendariumSettings convertSettings(ProjectProcessorLegacy.LegacyPropertiesCalendar propertiesCalendar, String designStyle) {
        try {
            CalendariumSettings cal = new CalendariumSettings();
            cal.setStartYear(Integer.parseInt(propertiesCalendar.getProperties().getProperty("calendar_start_year").getValue()));
            cal.setStartMonth(CalendariumSettings.Month.getById(Integer.parseInt(propertiesCalendar.getProperties().getProperty("calendar_start_month").getValue())));
            cal.setHolidays(Boolean.parseBoolean(propertiesCalendar.getProperties().getProperty("calendar_holidays").getValue()));
            cal.setLocale(propertiesCalendar.getProperties().getProperty("calendar_locale").getValue());
            cal.setDesignId(designStyle);
            DS_CalendarV1 designStyleCalendar = getCWResources().getStyleProvider().getDesignStyleCalendar(designStyle);

            // Maps each calendar background value through the design style to a style name and
            // applies it to all pages in turn, so with several entries the last one is applied
            // last.
            for (Property background : propertiesCalendar.getCalendarBackground().getProperties().getProperties()) {
                String value = background.getValue();
                cal.setDesignStyleForAll(designStyleCalendar.getStyleBySelectedBackground(value).getName());
            }
            return cal;
        } catch (Exception ex) {
            logger.warn("failed to convert legacy settings. just returning a default", ex);
            CalendariumSettings settings = new CalendariumSettings();
            settings.setDesignId(designStyle);
            settings.setStartMonth(CalendariumSettings.Month.JANUARY);
            settings.setStartYear(Calendar.getInstance().get(Calendar.YEAR));
            settings.setHolidays(false);
            settings.setLocale(Locale.GERMANY);
            return settings;
        }
    }

    /**
     * Dispatches each area of the layer by its type string. Image areas and free-text areas are
     * converted into the given group; any other type is logged as unsupported and dropped.
     */
    private void convertAreas(CalendarEditor calendariumEditor, GroupId groupObj, PageLayer pageLayer) throws ProjectDocument.ValidationException, IOException {
        ProjectDocumentCalendar target = calendariumEditor.getDocument();
        for (Area area : pageLayer.getAreas()) {
            if ("IMAGEAREA".equals(area.getAreaType())) {

                if (area.getImage() == null) {
                    // An image area without an image still becomes an empty Image area in the USER
                    // subgroup, and copy receives both the source area and the new target area.
                    copy(target, area, target.addArea(groupObj, SubGroupId.USER(), AreaType.Image));

                } else {
                    // Samsung images take their own conversion path. Calendarium images produce no
                    // area at all, and all other images go through convertImage.
                    if (area.getImage().isSamsungImage()) {
                        convertSammsungImage(target, area, groupObj);
                    } else if (area.getImage().isCalendarium()) {
                        // skip
                    } else {
                        // Normal image
                        convertImage(target, area, groupObj);
                    }
                }

            } else if ("FREETEXTAREA".equals(area.getAreaType())) {

                convertTextHtml(target, area, groupObj);

            } else {
                logger.warn("area unsupported " + area.getAreaType());
            }
        }
    }

}
