/*
 * Project migration step that turns the per-group background images of a version 1 calendar into
 * per-group design styles of version 2. It reads project.ppm twice, once into the v1 model for the
 * background list and once into the v2 model. It maps each background to the style of the calendar
 * design that selects it, stores those styles in the v2 settings, and lets the v2 editor update
 * the calendar. It then writes the result back to project.ppm. A read error or an unknown design
 * id ends the step with that error before anything is written.
 */
package de.brilaro.cewe.calendar.migration;

import de.brilaro.cewe.calendar.migration.modelv1.V1ProjectDocumentCalendar;
import de.brilaro.cewe.calendar.migration.modelv2.V2CalendarEditor;
import de.brilaro.cewe.calendar.migration.modelv2.V2CalendariumSettings;
import de.brilaro.cewe.calendar.migration.modelv2.V2ProjectDocumentCalendar;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarStyleV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.wdyppm.v1.InnerElementString;
import de.brilaro.cewe.wdyppm.v20141215.GroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;

import org.w3c.dom.Document;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

public class Migrate_1_2_FixGroupBackgrounds implements ProjectProcessor<None> {
	private final CWResources mResources;

	public Migrate_1_2_FixGroupBackgrounds(CWResources resources) {

		this.mResources = resources;
	}


	@Override
	public Result<None, DSErr> apply(DataSourceTransaction datasource) {
		//first, load the old project which has the information about the v1 background images
		Result<V1ProjectDocumentCalendar, DSErr> r = DS.read(datasource, Path.create("project.ppm"), in -> {
			try {
				Document document = XMLHelper.load(in);
				XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
				return Result.ok(unmarshaller.unmarshal(document.getDocumentElement(), V1ProjectDocumentCalendar.class));
			} catch (Exception e) {
				throw new IOException(e);
			}

		});

		// A failed read is returned as is, recast to this method's result type, before the second
		// read is attempted.
		if (r.hasErr()) {
			return Result.castErr(r);
		}


		Result<V2ProjectDocumentCalendar, DSErr> r2 = DS.read(datasource, Path.create("project.ppm"), in -> {
			try {
				Document document = XMLHelper.load(in);
				XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
				return Result.ok(unmarshaller.unmarshal(document.getDocumentElement(), V2ProjectDocumentCalendar.class));
			} catch (Exception e) {
				throw new IOException(e);
			}

		});

		if (r2.hasErr()) {
			return Result.castErr(r2);
		}


		// Counts the v1 backgrounds to choose the target group for each one.
		int i = 0;
		V2CalendariumSettings settings = r2.get().getSettings();


		// The design is looked up by the id already stored in the v2 settings, and a missing
		// design is turned into the error result.
		DS_CalendarV1 designStyleCalendar = null;
		try {
			designStyleCalendar = mResources.getStyleProvider().getDesignStyleCalendar(settings.getDesignId());
		} catch (EntityNotFoundException e) {
			return Result.err(DSErr.auto(e));
		}

		// A background's position in the v1 list picks its group: index 0 is the cover and index n
		// is month n, so 13 backgrounds fill the cover and months 1 to 12.
		for (InnerElementString bgimg : r.get().getSettings().getBackgroundColors()) {
			//find the v2 style matching the background used in v1

			DS_CalendarStyleV1 calendarStyleV1 = designStyleCalendar.getStyleBySelectedBackground(bgimg.getValue());

			settings.setDesignStyle(i == 0 ? GroupId.Cover : GroupId.getMonth(i), calendarStyleV1.getName());

			i++;
		}

		//now update the calendar and write it in the new format

		V2CalendarEditor styleEditor = V2CalendarEditor.edit(mResources, r2.get());
		// Runs only after every style is set, so the editor works from the complete mapping; the
		// document it holds afterwards is the one that gets written.
		styleEditor.updateCalendar(datasource, settings, true);
		// Overwrites project.ppm with a new XML document whose root element is named document and
		// holds the marshalled editor document, and the outcome of this write is the step's
		// result.
		Result<None, DSErr> writeResult = DS.write(datasource, Path.create("project.ppm"), out -> {
			try {
				XMLMarshaller marshaller = new XMLMarshaller();
				Document document = XMLHelper.createDocument("document");

				marshaller.marshal(document.getDocumentElement(), styleEditor.getDocument());
				XMLHelper.transform(document, out);

				return Result.none();
			} catch (Exception e) {
				throw new IOException(e);
			}
		});


		return writeResult;
	}

	/**
	 * Returns an empty JSON object.
	 */
	@Override
	public JSONObject describe() {
		return new JSONObject();
	}
}
