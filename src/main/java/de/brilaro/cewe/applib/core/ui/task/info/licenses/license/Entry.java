/*
 * XML mapping of one library entry. Four attributes carry its name and links, and two optional
 * child elements carry a custom license text and a list of disclaimer entries.
 */
package de.brilaro.cewe.applib.core.ui.task.info.licenses.license;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.cewe.applib.core.ui.task.info.licenses.disclaimer.DisclaimerEntry;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.InnerElementText;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A third-party library used by the app and its license.
 */
@Root(name = "entry")
public class Entry {
	@Attribute
	private String projectName;
	@Attribute
	private String projectLink;
	@Attribute
	private String sourceLink;
	@Attribute
	private String licenseLink;
	/**
	 * Has no initializer, unlike the lists in this package, so it stays null unless the XML
	 * supplies it; callers must check both child getters for null.
	 */
	@Element
	private CustomLicense customLicense;
	@Element
	private ProjectDisclaimer projectDisclaimer;

	public String getProjectName() {
		return projectName;
	}

	public String getProjectLink() {
		return projectLink;
	}

	public String getSourceLink() {
		return sourceLink;
	}

	public String getLicenseLink() {
		return licenseLink;
	}

	public CustomLicense getCustomLicense() {
		return customLicense;
	}

	public ProjectDisclaimer getProjectDisclaimer() {
		return projectDisclaimer;
	}

	/**
	 * A license text not named by a link.
	 */
	@Root(name = "customLicense")
	public static class CustomLicense {
		/**
		 * Takes the element's own text content rather than an attribute or a child element.
		 */
		@InnerElementText
		private String value;

		public String getValue() {
			return value;
		}
	}

	/**
	 * Notes the project asks to show.
	 */
	@Root(name = "projectDisclaimer")
	public static class ProjectDisclaimer {
		/**
		 * Starts as an empty list, so a disclaimer built without entries still has a list to
		 * iterate.
		 */
		@ElementList(entry = "entry")
		private List<DisclaimerEntry> entry = new ArrayList<>();

		public List<DisclaimerEntry> getEntry() {
			return entry;
		}
	}
}
