/*
 * Loads a design as a run of SVG pages from a datasource and applies those pages to groups of a
 * project document. `load` reads files named by the design id plus a page number from 1 upward,
 * stopping at the first missing number. Each page is parsed into a design document, and all pages
 * must agree on one design element id. The object's fields are replaced only after every page
 * parsed. `applyToPPM` checks the project's article type against the first page's supported
 * product types. It then applies page i to group i, removes the groups' previous areas, and undoes
 * its additions if any step fails.
 */
package de.brilaro.cewe.card.designs;

import de.brilaro.cewe.card.designs.elements.DesignDocument;
import de.brilaro.cewe.card.designs.elements.impl.Document;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesReferencedContent;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.RefObject;
import de.brilaro.core.log.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import std.Result;
import std.annotations.NotInMain;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandleLocal;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class Design {

	/**
	 * Shared by every `Design` instance; within this class it is only read and written through the
	 * two static accessors at the end.
	 */
	protected static boolean sStrictParsing = false;

	/**
	 * Root of the checked exceptions thrown here: `LoadException` and its subtype `ParseException`
	 * come from `load`, while `ApplicationException` and `UnsupportedArticleException` come from
	 * `applyToPPM`.
	 */
	public static class DesignException extends Exception {

		public DesignException() {
		}

		public DesignException(String message) {
			super(message);
		}

		public DesignException(String message, Throwable cause) {
			super(message, cause);
		}

		public DesignException(Throwable cause) {
			super(cause);
		}

		public DesignException(String message, Throwable cause,
		                       boolean enableSuppression, boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}
	}

	public static class LoadException extends DesignException {

		public LoadException() {
		}

		public LoadException(String message) {
			super(message);
		}

		public LoadException(String message, Throwable cause) {
			super(message, cause);
		}

		public LoadException(Throwable cause) {
			super(cause);
		}

		public LoadException(String message, Throwable cause,
		                     boolean enableSuppression, boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}
	}

	public static class ParseException extends LoadException {

		public ParseException() {
		}

		public ParseException(String message) {
			super(message);
		}

		public ParseException(String message, Throwable cause) {
			super(message, cause);
		}

		public ParseException(Throwable cause) {
			super(cause);
		}

		public ParseException(String message, Throwable cause,
		                      boolean enableSuppression, boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}
	}

	public static class ApplicationException extends DesignException {

		public ApplicationException() {
		}

		public ApplicationException(String message) {
			super(message);
		}

		public ApplicationException(String message, Throwable cause) {
			super(message, cause);
		}

		public ApplicationException(Throwable cause) {
			super(cause);
		}

		public ApplicationException(String message, Throwable cause,
		                            boolean enableSuppression, boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}
	}

	public static class UnsupportedArticleException extends ApplicationException {

		public UnsupportedArticleException() {
		}

		public UnsupportedArticleException(String message) {
			super(message);
		}

		public UnsupportedArticleException(String message, Throwable cause) {
			super(message, cause);
		}

		public UnsupportedArticleException(Throwable cause) {
			super(cause);
		}

		public UnsupportedArticleException(String message, Throwable cause,
		                                   boolean enableSuppression, boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}
	}

	/**
	 * All design documents in correct (= ascending page-number) order.
	 */
	DesignDocument[] mDesignDocs;

	/**
	 * Handle the pages were read from; null until a `load` call succeeds.
	 */
	DSHandleLocal mDesignsSource;
	/**
	 * Root path as passed to `load`, without the design id appended.
	 */
	Path mDesignsBasePath;

	/**
	 * Path of the design directory (base path + design id)
	 */
	Path mDesignPath;
	/**
	 * Design id used to build page file names and in log messages.
	 */
	String mDesignId;

	/**
	 * Starts from an empty page array rather than null, so `getNumPages` returns 0 and the other
	 * readers return empty results or null before any load.
	 */
	public Design() {
		clearInternalState();
	}

	/**
	 * Convenience method. Does the same as
	 * {@link #load(std.datasource.DSHandleLocal, std.datasource.abstractions.dao.Path, String)} with the
	 * first parameter retrieved from {@link de.brilaro.cewe.resources.CWResources#getResources()} internally.
	 *
	 * @param resources
	 * @param designDefinition
	 * @throws LoadException
	 */
	public Design(CWResources resources, DesignsProvider.DesignDefinition designDefinition) throws LoadException {
		// Uses the data source handle held by the resources plus the path and id from the
		// definition.
		load(resources.getResources(), designDefinition.getDesignPath(), designDefinition.getDesignId());
	}

	/**
	 * Loads the design via
	 * {@link #load(std.datasource.DSHandleLocal, std.datasource.abstractions.dao.Path, String)}.
	 *
	 * @param datasource
	 * @param path
	 * @param designId
	 * @throws LoadException
	 */
	public Design(DSHandleLocal datasource, Path path, String designId) throws LoadException {
		load(datasource, path, designId);
	}

	/**
	 * Leaves `mDesignDocs` as an empty array, never null, so the length checks and loops in the
	 * other methods need no null test.
	 */
	protected synchronized void clearInternalState() {
		mDesignDocs = new DesignDocument[0];
		mDesignsSource = null;
		mDesignId = null;
		mDesignsBasePath = null;
		mDesignPath = null;
	}

	public DesignDocument[] getDesignDocs() {
		// Returns the internal array itself, so changes made by a caller affect this design.
		return mDesignDocs;
	}

	public DSHandleLocal getDesignSource() {
		return mDesignsSource;
	}

	public Path getDesignPath() {
		return mDesignPath;
	}

	/**
	 * Load a given design from the given datasource.
	 *
	 * @param source         the datasource
	 * @param rootPath       the root-path
	 * @param designNickName the id of the personalisation design, e.g. S0001339_GM17_PreisPreview_BF_Pfeil
	 * @throws LoadException
	 */
	public synchronized void load(DSHandleLocal source, Path rootPath, String designNickName) throws LoadException {
		Log.d(getClass(),
				new StringBuilder().append("Loading design ").append(designNickName).toString());
		// Takes the id of the first page that declares one and is then compared against every
		// later page.
		String designElementId = null;
		int curPage = 1;
		ArrayList<DesignDocument> designDocs = new ArrayList<DesignDocument>();

		// One factory serves all pages; the parse lambda builds a new `DocumentBuilder` for each
		// page.
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory
				.newInstance();
		documentFactory.setNamespaceAware(true);
		// Turns off external entity resolution; if the parser rejects a feature, the exception is
		// ignored and parsing continues with the parser's defaults.
		try {
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}

		Path fullPath = Path.createChild(rootPath, designNickName);

		// Ends only by a break on a not-found error or by an exception.
		while (true) {
			// For id "abc" this yields "abc1.svg", "abc2.svg" and so on; if "abc3.svg" is missing,
			// the design has two pages even when "abc4.svg" exists.
			String designFilename = String.format("%s%d%s", designNickName, curPage, ".svg");
			final Path svgPath = Path.createChild(fullPath, designFilename);
			Result<DTO, DSErr> res = DS.get(source, svgPath);
			if (res.hasErr()) {
				// A missing page marks the end of the design; any other datasource error aborts
				// the whole load.
				if (res.getErr().getType() == DSErr.DSErrType.ResourceNotFound) {
					break;
				} else {
					Log.e(getClass(),
							new StringBuilder().append("Failed to load design ").append(designNickName)
									.append(" due to io-err!").toString());
					throw new LoadException(res.getErr().asException());
				}
			}

			// Only the error is checked: the entry must resolve to a local file path, but the
			// resolved value is not used further.
			Result<?, DSErr> localPathDTO = res.get().get(DTPath.class);
			if (localPathDTO.hasErr()) {
				Log.e(getClass(),
						new StringBuilder().append("Failed to load design ").append(designNickName)
								.append(" because we can't get a local file!").toString());
				throw new LoadException(localPathDTO.getErr().asException());
			}

			// The lambda can only report a `DSErr`, so the original exception is kept here to tell
			// XML parse failures apart from datasource failures.
			final RefObject<Exception> mExp = new RefObject<>();
			Result<org.w3c.dom.Document, DSErr> xmlRes = DS.read(source, svgPath, inputStream -> {
					try {
						DocumentBuilder db = documentFactory.newDocumentBuilder();
						org.w3c.dom.Document dom = db.parse(inputStream);
						return Result.ok(dom);
					} catch (Exception e) {
						mExp.set(e);
						return Result.err(DSErr.auto(e));
					}
			});
			if (xmlRes.hasErr()) {
				// A recorded parse exception always wins and becomes a `ParseException`, whatever
				// the type of the `DSErr`.
				if (mExp.get() != null) {
					Log.e(getClass(),
							new StringBuilder().append("Failed to load design ").append(designNickName)
									.append(" due to failed xml-parse!").toString());
					throw new ParseException(mExp.get());
				} else if (xmlRes.getErr().getType() == DSErr.DSErrType.ResourceNotFound) {
					break;
				} else {
					Log.e(getClass(),
							new StringBuilder().append("Failed to load design ").append(designNickName)
									.append(" due to io-err!").toString());
					throw new LoadException(xmlRes.getErr().asException());
				}
			}
			// Each page gets this design, the source and the design directory, not the SVG file
			// path.
			Document d = new Document(this, source, fullPath);
			d.parseXML(xmlRes.get().getDocumentElement());

			designDocs.add(d);

			if (designElementId == null) {
				designElementId = d.getDesignElementId();
			}

			// With page 1 declaring "X", a later page without an id is given "X"; a later page
			// declaring "Y" aborts the load. If page 1 has no id, it keeps none, and the check
			// after the loop rejects the design.
			if (d.getDesignElementId() == null) {
				// pages without their own design element id take the one of the first page
				if (designElementId != null) {
					d.setDesignElementId(designElementId);
				}
			}

			else if (!d.getDesignElementId().equals(designElementId)) {
				throw new LoadException("Found different design-element-ids for different pages");
			}

			++curPage;
		} // while

		// Reached when page 1 was not found.
		if (designDocs.size() == 0) {
			throw new LoadException("failed to find SVGs for design " + designNickName);
		}

		if (designDocs.get(0).getDesignElementId() == null) {
			throw new LoadException("SVGs do not contain a designElementId: " + designNickName);
		}

		// Fields change only here, after all pages parsed, so a failed load leaves the previously
		// loaded design in place.
		clearInternalState();
		mDesignsSource = source;
		mDesignsBasePath = rootPath;
		mDesignPath = fullPath;
		mDesignId = designNickName;
		mDesignDocs = new DesignDocument[designDocs.size()];
		// Keeps list order, so index 0 is page 1.
		mDesignDocs = designDocs.toArray(mDesignDocs);
	}

	public int getNumPages() {
		return mDesignDocs.length;
	}

	/**
	 * Applies the given design to a project. "Applying" in this case means to copy or reference all necessary data
	 * to the given document. This can be either resources or images etc. needed by the design. See also the documentation
	 * of properties in {@link de.brilaro.cewe.card.designs.elements.impl.Document}.
	 *
	 * @param doc     project document, will be modified based the given design
	 * @param gids    group-ids the design pages are applied to
	 * @param datasource datasource used to resolve content
	 * @throws DesignException
	 */
	@NotInMain
	public synchronized String[] applyToPPM(de.brilaro.cewe.resources.CWResources resourceFactory, ProjectDocument doc, GroupId[] gids,
	                                        DataSource datasource) throws DesignException {

		// An article id unknown to the article provider becomes an `ApplicationException`.
		int articleId = doc.getArticleIdAsInt();
		String type;
		try {
			type = resourceFactory.getArticleProvider().getArticleById(articleId).getType();
		} catch (EntityNotFoundException e) {
			throw new ApplicationException("Unknown product " + articleId, e);
		}
		boolean supported = false;
		// Compares against the first page's supported types only; a design with no pages has none,
		// so every article is rejected.
		for (String t : getSupportedProductTypes()) {
			if (t.equals(type)) {
				supported = true;
				break;
			}
		}

		if (!supported) {
			throw new UnsupportedArticleException("Article not supported by template: " + type);
		}

		// Extra pages or extra group ids are ignored: three pages and two group ids apply pages 1
		// and 2.
		int numDesignDocs = Math.min(gids.length, mDesignDocs.length);
		if (numDesignDocs == 0) {
			// Returns before touching the document.
			return new String[0];
		}

		// Carries added areas, removed area ids and any caught failure from the try block into the
		// finally block and the result building.
		class ReturnStruct {

			ArrayList<String> removedAreas = new ArrayList<>(32);
			ArrayList<Area> addedAreas = new ArrayList<>(32);
			DesignException exception;
			Throwable undefined;
		}
		final ReturnStruct returnStruct = new ReturnStruct();

		// Holding this monitor is required for the `notifyAll` in the finally block; without it
		// that call throws `IllegalMonitorStateException`.
		synchronized (returnStruct) {
		try {
			// The document stays locked while all pages are applied and the old areas are removed.
			synchronized (doc) {

				Log.d(
						getClass(),
						new StringBuilder().append("Applying design ")
								.append(mDesignId).append(" to group(s) ")
								.append(gids[0]).append("+")
								.append(numDesignDocs).toString());

				for (int i = 0; i < numDesignDocs; ++i) {
					GroupId gid = gids[i];

					DesignDocument design = mDesignDocs[i];
					Group group = doc.getGroup(gid);
					synchronized (group) {
						// Snapshot of the group's areas before the design is applied; these are
						// the areas removed afterwards.
						List<Area> areas = group.getSortedAreas();

						// images of the existing image areas without alternative production content
						List<Id> renoIds = new ArrayList<Id>();

						for (Area a : areas) {
							synchronized (a) {
								// Only non-empty image areas without alternative production
								// content markers contribute their image ids to `applyToGroup`.
								if (a.hasAbstraction(AreaImage.class)
										&& a.getMarkers()
												.get(Markers.Namespace.AREA_ALTERNATIVE_PRODUCTION_CONTENT)
												.getSize() == 0) {
									AreaImage ai = a
											.getAbstraction(AreaImage.class);
									if (!ai.isEmpty()) {
										renoIds.add(ai.getImage());
									}
								}
							}

						} // for all areas

						// apply the given design and get the resulting areas
						List<Area> designAreas = design.applyToGroup(doc,
								group, renoIds, datasource);

						// Added areas are recorded before old ids, so a failure in a later group
						// can still roll them back.
						returnStruct.addedAreas.addAll(designAreas);
						for (Area oldArea : areas) {
							returnStruct.removedAreas.add(oldArea.getId());
						}
					} // group sync
				} // for all design docs

				// Old areas are removed only after every page was applied, so a failure while
				// applying leaves them untouched; each removal locks the area's parent group.
				for (String aid : returnStruct.removedAreas) {
					Area a = doc.getArea(aid);
					Group g = a.getParentGroup();
					synchronized (g) {
						doc.removeArea(aid);
					}
				} // foreach removed area

				// success!
			} // doc sync
		} catch (DesignException e) {
			Log.e(getClass(), "Failed to apply design " + mDesignId, e);

			returnStruct.exception = e;
		} catch (Throwable e) {
			Log.e(getClass(), "Critically failed to apply design " + mDesignId, e);

			returnStruct.undefined = e;
		} finally {
			// Rollback removes only added areas, first dropping the referenced-content properties
			// named by the first alternative production content marker. Both lists are then
			// cleared, so callers never see partial results.
			if (returnStruct.undefined != null || returnStruct.exception != null) {
					// something went wrong! Roll back changes
					for (Area addedArea : returnStruct.addedAreas) {
						Group g = addedArea.getParentGroup();
						synchronized (g) {
							if (addedArea.getMarkers().get(
									Markers.Namespace.AREA_ALTERNATIVE_PRODUCTION_CONTENT).getSize() > 0) {
								PropertiesReferencedContent prop = addedArea
										.getParentDocument()
										.getProperties(
												PropertiesReferencedContent.class,
												addedArea.getMarkers()
														.get(Markers.Namespace.AREA_ALTERNATIVE_PRODUCTION_CONTENT)
														.iterator().next());
								addedArea.getParentDocument().propertiesRemove(prop);
							}
							doc.removeArea(addedArea.getId());
						}
					}

					returnStruct.addedAreas.clear();
					returnStruct.removedAreas.clear();
				}

			// Wakes any thread waiting on this local object.
			returnStruct.notifyAll();

			// A `DesignException` is rethrown as is, while any other `Throwable`, including
			// errors, is wrapped in a plain `DesignException`.
			if (returnStruct.exception != null) {
				throw returnStruct.exception;
			}
			if (returnStruct.undefined != null) {
				throw new DesignException(returnStruct.undefined);
			}
		}
		} // returnStruct sync

		// Removed ids come first, then added ids: old areas a1 and a2 replaced by new area b1 give
		// [a1, a2, b1].
		ArrayList<String> tmpIds = new ArrayList<String>(64);
		for (String id : returnStruct.removedAreas) {
				tmpIds.add(id);
		}

		for (Area addedArea : returnStruct.addedAreas) {
				tmpIds.add(addedArea.getId());
		}

		return tmpIds.toArray(new String[tmpIds.size()]);
	}//applyToPPM

	/**
	 * Returns the product types that this design supports.
	 *
	 * @return list of product types
	 */
	public synchronized String[] getSupportedProductTypes() {
		// Only the first page's supported products count.
		if (mDesignDocs.length == 0) {
			return new String[0];
		}
		return mDesignDocs[0].getSupportedProducts();
	}

	/**
	 * List of all fonts that are needed by this design.
	 *
	 * @return font names
	 */
	public synchronized String[] getRequiredFonts() {
		// Builds the union of all pages' fonts in first-seen order, skipping pages that return
		// null; the `contains` check drops duplicates.
		final ArrayList<String> res = new ArrayList<>();
		for (DesignDocument d : mDesignDocs) {
			String[] fonts = d.getRequiredFonts();
			if (fonts == null) {
				continue;
			}
			for (String f : fonts) {
				if (!res.contains(f)) {
					res.add(f);
				}
			}
		}
		return res.toArray(new String[res.size()]);
	}

	/**
	 * Returns the design element id of the first design document, or null if there is none.
	 */
	@Nullable
	public synchronized String getDesignElementId() {
		// After a successful load this is never null, because `load` rejects designs whose first
		// page lacks an id; before a load it is null.
		if (mDesignDocs.length > 0) {
			return mDesignDocs[0].getDesignElementId();
		}
		return null;
	}

	public static boolean isStrictParsing() {
		return sStrictParsing;
	}

	public static void setStrictParsing(boolean strictParsing) {
		sStrictParsing = strictParsing;
	}
}
