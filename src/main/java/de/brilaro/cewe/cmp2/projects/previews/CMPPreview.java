/*
 * Holds one project preview parsed from the service's JSON, and supplies factories that turn a
 * response body into either one preview or a list of them. The nested PreviewType enum maps the
 * strings of the type field to constants. Values it does not recognise become null instead of
 * failing, so type can be null even when the JSON contains the field.
 */
package de.brilaro.cewe.cmp2.projects.previews;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CMPPreview {
	public enum PreviewType {
		PREVIEW("preview"),
		SINGLE_PAGE("single_page"),
		COVER_BACK("cover_back"),
		COVER_SPINE("cover_spine"),
		COVER_FRONT("cover_front");

		@Nonnull
		private String value;

		PreviewType(@Nonnull String v) {
			value = v;
		}

		@Nonnull
		public String getValue() {
			return value;
		}

		@Nullable
		public static PreviewType fromString(@Nullable String value) {
			if (value == null) {
				return null;
			}

			if (value.isEmpty()) {
				return null;
			}

			// Matching ignores case: "Cover_Front" is lowercased to "cover_front" and yields
			// COVER_FRONT. Null, empty and unknown strings all return null.
			value = value.toLowerCase();

			switch (value) {
				case "preview":
					return PREVIEW;
				case "single_page":
					return SINGLE_PAGE;
				case "cover_back":
					return COVER_BACK;
				case "cover_spine":
					return COVER_SPINE;
				case "cover_front":
					return COVER_FRONT;
			}

			return null;
		}
	}

	@Nonnull
	private String id;
	@Nullable
	private PreviewType type;
	@Nullable
	private String mimeType;
	@Nullable
	private Integer width;
	@Nullable
	private Integer height;
	@Nullable
	private Integer orderIndex;

	public CMPPreview(JSONObject json) {
		id = json.getString("id");
		// optString with a null default passes null to fromString when type is missing, and
		// fromString then returns null.
		type = PreviewType.fromString(json.optString("type", null));
		mimeType = json.getString("mimeType");
		// width, height and orderIndex are read only when their keys exist, and otherwise stay
		// null.
		width = json.has("width") ? json.getInt("width") : null;
		height = json.has("height") ? json.getInt("height") : null;
		orderIndex = json.has("orderIndex") ? json.getInt("orderIndex") : null;
	}

	@Nonnull
	public static CMPResponseFactory<List<CMPPreview>> listFactory() {
		return text -> {
			// A list response is an object whose previews array holds one JSON object per preview,
			// and they are parsed in array order.
			JSONArray arr = new JSONObject(text).getJSONArray("previews");
			List<CMPPreview> res = new ArrayList<>();
			for (int i = 0; i < arr.length(); i++) {
				res.add(new CMPPreview(arr.getJSONObject(i)));
			}
			return res;
		};
	}

	@Nonnull
	public static CMPResponseFactory<CMPPreview> factory() {
		return text -> new CMPPreview(new JSONObject(text));
	}

	@Nonnull
	public String getId() {
		return id;
	}

	@Nullable
	public PreviewType getType() {
		return type;
	}

	@Nullable
	public String getMimeType() {
		return mimeType;
	}

	@Nullable
	public Integer getWidth() {
		return width;
	}

	@Nullable
	public Integer getHeight() {
		return height;
	}

	@Nullable
	public Integer getOrderIndex() {
		return orderIndex;
	}
}
