package de.brilaro.cewe.cmp2.projects.files;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A file representation from the API
 */
public class CMPFile {

	@Nonnull
	private String id;
	@Nonnull
	private String projectId;
	@Nonnull
	private String title;
	@Nonnull
	String contentType;

	/**
	 * User may not know if file is of format (pdf, eps,...) - it's therefore not mandatory
	 */
	@Nullable
	private String format;

	/**
	 * User may not know if file is in version (1.4 for pdf, ...) - it's therefore not mandatory
	 */
	@Nullable
	private String version;

	private long tsCreated;

	private long filesize;

	/**
	 * Required keys are read without a has() check, so a response missing id, projectId, title,
	 * contentType, tsCreated or filesize fails construction instead of yielding a partial object.
	 */
	public CMPFile(JSONObject jo) {
		id = jo.getString("id");
		projectId = jo.getString("projectId");
		title = jo.getString("title");
		contentType = jo.getString("contentType");

		// these two are not necessarily included
		format = jo.has("format") ? jo.getString("format") : null;
		// Absent keys become null rather than an empty string, which is what the @Nullable getters
		// report.
		version = jo.has("version") ? jo.getString("version") : null;

		tsCreated = jo.getLong("tsCreated");
		filesize = jo.getLong("filesize");
	}

	@Nonnull
	public static CMPResponseFactory<List<CMPFile>> listFactory() {
		// Expects a top-level object whose "files" array holds one file object per entry; order is
		// kept, and an empty array gives an empty list.
		return (String cont) -> {
			final JSONObject jo = new JSONObject(cont);
			final JSONArray jFiles = jo.getJSONArray("files");
			ArrayList<CMPFile> files = new ArrayList<>();
			for(int i = 0; i < jFiles.length(); i++) {
				files.add(new CMPFile(jFiles.getJSONObject(i)));
			}
			return files;
		};
	}

	@Nonnull
	public static CMPResponseFactory<CMPFile> factory() {
		// Parses a single file object from the body, as returned by get(id) and post.
		return (String cont) -> {
			final JSONObject jo = new JSONObject(cont);
			return new CMPFile(jo);
		};
	}

	@Nonnull
	public String getId() {
		return id;
	}

	@Nonnull
	public String getProjectId() {
		return projectId;
	}

	@Nonnull
	public String getTitle() {
		return title;
	}

	@Nonnull
	public String getContentType() {
		return contentType;
	}

	@Nullable
	public String getFormat() {
		return format;
	}

	@Nullable
	public String getVersion() {
		return version;
	}

	public long getTsCreated() {
		return tsCreated;
	}

	public long getFilesize() {
		return filesize;
	}
}
