package de.brilaro.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Contains some information regarding the module.<br>
 * Please note that this class does not have any dependencies to other classes of the module
 */
public class Bundle {
	/**
	 * All three tables are filled once in the static initializer and wrapped as unmodifiable, so
	 * callers can share them but never change them.
	 */
	private final static Map<String, String> sProperties;
	private final static Map<String, String> sLog;
	private final static List<Map<String, String>> sLicenses;

	/**
	 * A license description for a library or module used or part of the module
	 */
	private final static class License {
		private final String name;
		private final String description;
		private final String type;
		private final String link;
		private final String fullLicense;
		private final String author;

		private License(String name, String description, String type, String link, String fullLicense, String author) {
			this.name = name;
			this.description = description;
			this.type = type;
			this.link = link;
			this.fullLicense = fullLicense;
			this.author = author;
		}

		public String getName() {
			return this.name;
		}

		/**
		 * Returns a short module description
		 * @return a short module description
		 */
		public String getModuleDescription() {
			return this.description;
		}

		/**
		 * Returns something like 'library'
		 * @return something like 'library'
		 */
		public String getType() {
			return this.type;
		}

		/**
		 * Returns the link to the library
		 * @return the link to the library
		 */
		public String getLink() {
			return this.link;
		}

		/**
		 * Returns the license file
		 * @return the license file
		 */
		public String getFullLicense() {
			return this.fullLicense;
		}

		/**
		 * Returns the author
		 * @return the author
		 */
		public String getAuthor() {
			return this.author;
		}

		/**
		 * Keys are fixed lower-case names listed in the getLicenses documentation; a TreeMap keeps
		 * them in alphabetical order.
		 */
		public Map<String, String> asMap() {
			final TreeMap<String, String> map = new TreeMap<String, String>();
			map.put("name", getName());
			map.put("module", getModuleDescription());
			map.put("type", getType());
			map.put("link", getLink());
			map.put("fulllicense", getFullLicense());
			map.put("author", getAuthor());
			return Collections.unmodifiableMap(map);
		}

	}

	/**
	 * Every license becomes its own read-only map, and the resulting list is read-only as well.
	 */
	private static List<Map<String, String>> convert(List<License> list) {
		List<Map<String, String>> ret = new ArrayList<Map<String, String>>(list.size());
		for (int i = 0; i < list.size(); i++) {
			ret.add(list.get(i).asMap());
		}
		return Collections.unmodifiableList(ret);
	}

	/**
	 * Returns several key/value pairs describing the module
	 * @return several key/value pairs describing the module
	 */
	public static Map<String, String> getProperties() {
		return sProperties;
	}

	/**
	 * Returns the change log, mapping each version to the description of its changes
	 * @return the change log
	 */
	public static Map<String, String> getChangeLog() {
		return sLog;
	}

	/**
	 * Returns all licenses and third party libraries used within the module including the module itself.
	 * Within "list.get(i)" you can get a license description:<br>
	 * [name] : a library name or description<br>
	 * [module] : a short description<br>
	 * [type] : something like 'library'<br>
	 * [link] : a link to the library<br>
	 * [fulllicense] : the license file<br>
	 * [author] : the author<br>
	 * @return all licenses and third party libraries used within the module including the module itself.
	 */
	public static List<Map<String, String>> getLicenses() {
		return sLicenses;
	}

	static {
		{
			// TreeMap sorts the keys, so iteration order is alphabetical rather than insertion
			// order.
			Map<String, String> map = new TreeMap<String, String>();
			map.put("Bundle-Name", "history");
			map.put("Bundle-SymbolicName", "de.brilaro");
			map.put("Bundle-ManifestVersion", "2");
			map.put("Bundle-Description", "Contains API and various implementation to handle simple history (undo/redo) functions for in-memory object-graph");
			map.put("Bundle-Version", "1.8");
			// An empty string marks a missing activator; callers get "" rather than null.
			map.put("Bundle-Activator", "");
			map.put("Bundle-git-commit", "421f29e70719802db3bc44e1dd32038e52dedfe2");
			map.put("Bundle-git-branch", "master");
			map.put("Bundle-git-consistent", "false");
			map.put("Bundle-git-remotetrackingbranch", "origin/master");
			map.put("Bundle-git-remoteorigin", "/scm/git/projects_examplecorp");
			map.put("Bundle-compile-user", "builduser");
			map.put("Bundle-compile-date", "Wed Apr 23 15:28:41 CEST 2014");
			sProperties = Collections.unmodifiableMap(map);
		}

		{
			// The change log and the license list are built in the same block so that each version
			// entry comes with its license entries.
			Map<String, String> map = new TreeMap<String, String>();
			List<License> licenses = new ArrayList<License>();
			{
				map.put("1.0", "Initial version.");
				licenses.add(new License("examplecorp custom license", "history", "bundle", "http://examplecorp.example", "", "examplecorp"));
			}
			sLog = Collections.unmodifiableMap(map);
			sLicenses = convert(licenses);
		}

	}

}
