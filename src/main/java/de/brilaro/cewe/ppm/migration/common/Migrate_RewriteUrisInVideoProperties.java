/*
 * Rewrites previewURI and videoURI inside every element whose "th" attribute names the video
 * properties type, mapping old data-source ids to their new form. docId finds the project
 * document, trying project.ppm and then prints.xml. Its id supplies the data source for
 * "data"-prefixed uris and is also the target that the whole document is written back to. Unlike
 * the sibling processors, it writes the document whether or not anything changed.
 */
package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class Migrate_RewriteUrisInVideoProperties implements ProjectProcessor<None> {
	private final CWProject<?> mProjectManager;

	private static final String UID_CWRES = "cw";
	private static final String UID_ASSETS = "assets";
	private static final String UID_DATA = "data";
	private static final String UID_RAW = "cewe-raw";
	private static final String UID_PRODUCTION_BACKGROUNDS = "cewe-production-backgrounds";
	private static final String UID_CMP = "cwcloud";
	private static final String UID_DROPBOX = "dropbox";
	private static final String UID_SMB = "smb";

	public Migrate_RewriteUrisInVideoProperties(CWProject<?> projectManager) {
		mProjectManager = projectManager;
	}

	/**
	 * Returns the id of the first path that exists, or null when neither exists or an existence
	 * check fails.
	 */
	Id docId(DataSourceTransaction tx) {
		for (Path p : new Path[]{Path.create("project.ppm"), Path.create("prints.xml")}) {
			Result<Boolean, DSErr> exists = DS.exists(tx, p);
			if (exists.isOk() && exists.get()) {
				return DS.get(tx, p).get().get(DTId.class).get();
			}
		}

		return null;
	}

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction tx) {
		final XMLDoc xmlDoc = XMLDoc.parse(tx);
		if (null == xmlDoc) {
			return Result.none();
		}

		Id docId = docId(tx);
		final List<XMLElement> allAreas = new ArrayList<>();
		// Every element with a "th" attribute is visited, but only video properties fill the map.
		// For any other element the later loops do nothing.
		allAreas.addAll(xmlDoc.match("//*[@th]"));
		for (XMLElement area : allAreas) {
			Map<String, String> uris = new HashMap<>();
			if (area.getAttribute("th") != null && area.getAttribute("th").equals("de.brilaro.cewe.wdyppm.v1.PropertiesVideo")) {
				// When the value is not valid JSON, the map stays empty and the element is only
				// logged and left unchanged.
				try {
					JSONObject obj = new JSONObject(area.getValue());
					uris.put("previewURI", obj.optString("previewURI"));
					uris.put("videoURI", obj.optString("videoURI"));
				} catch (JSONException e) {
					LoggerFactory.getLogger(getClass()).error("Could not find all URIs for VideoProperties! (" + area.getValue() + ")");
				}
			}

			for (String key : uris.keySet()) {
				// Values that do not parse as an Id stay in the map as read and are written back
				// unchanged.
				Optional<Id> uri = Id.parse(uris.get(key));
				if (uri.isPresent()) {
					Id finalUri = null;

					// The first four cases keep only the last segment under a new source and
					// prefix. Example: a "cewe-raw" uri ending in segment x.mp4 becomes an Id
					// built from "cw", "raw" and x.mp4.
					switch (uri.get().getDataSourceId()) {
						case UID_ASSETS:
							finalUri = Id.create(UID_CWRES, UID_ASSETS, uri.get().getLastSegment());
							break;
						case UID_RAW:
							finalUri = Id.create(UID_CWRES, "raw", uri.get().getLastSegment());
							break;
						case UID_PRODUCTION_BACKGROUNDS:
							finalUri = Id.create(UID_CWRES, "backgrounds", uri.get().getLastSegment());
							break;
						case UID_CMP:
							finalUri = Id.create(UID_CMP, "Photo", uri.get().getLastSegment());
							break;
						case UID_DROPBOX:
							// Dropbox ids keep all their segments but lowercased.
							String[] newSegs = new String[uri.get().getSegmentCount()];
							for (int i = 0; i < uri.get().getSegmentCount(); i++) {
								newSegs[i] = uri.get().getSegment(i).toLowerCase();
							}
							finalUri = Id.create(UID_DROPBOX, newSegs);
							break;
						case UID_SMB:
							newSegs = new String[uri.get().getSegmentCount()];
							for (int i = 1; i < uri.get().getSegmentCount(); i++) {
								newSegs[i] = uri.get().getSegment(i);
							}
							finalUri = Id.create(UID_SMB, newSegs);
							break;
						default:
							// Any other source starting with "data" is moved onto the project
							// document's data source with the same path. All remaining sources are
							// kept as they are.
							if (uri.get().getDataSourceId().startsWith(UID_DATA)) {
								finalUri = Id.create(docId.getDataSourceId(), uri.get().toPath());
							} else {
								finalUri = uri.get();
							}
					}
					// The map now holds the Id's JSON serialized as a string, so the property
					// value becomes a string, not a nested object.
					uris.put(key, finalUri.toJson().toString());
				}
			}
			// The value is parsed again and only the two uri keys are overwritten. If parsing
			// fails, the element is left as it was, with no log.
			if (area.getAttribute("th") != null && area.getAttribute("th").equals("de.brilaro.cewe.wdyppm.v1.PropertiesVideo")) {
				try {
					JSONObject obj = new JSONObject(area.getValue());
					for (String key : uris.keySet()) {
						obj.put(key, uris.get(key));
					}
					area.setValue(obj.toString());
				} catch (JSONException e) {

				}
			}
		}

		// The full document is written to the project document's id on every run, even when no uri
		// changed.
		return DS.write(tx, docId, dest -> {
			xmlDoc.getDocument().write(dest);
			return Result.none();
		});
	}

	@Override
	public JSONObject describe() {
		return new JSONObject();
	}
}
