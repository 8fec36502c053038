/*
 * Opens a postcard project document together with its construction manual and edits the document's
 * areas: production backgrounds, the separator logo, the stamp background, the foreground masks
 * and the address block. Both edit factories obtain the document, look up the construction manual
 * by the document's article id, and copy the manual's planes into the document before returning
 * the editor. Each reset or set method first removes any area carrying its well-known id and then
 * adds a fresh one, so repeated calls replace areas instead of stacking them. Images come from the
 * resources data source, while the separator logo is copied into the caller's transaction. save
 * writes the document back as XML to project.ppm.
 */
package de.brilaro.cewe.postcard.migration.v20141215;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.skia.ImageDecoder;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Plane;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Rect;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.directpostcard.ConstructionManualDirectPostcard;
import de.brilaro.cewe.wdyppm.v20141215.Address;
import de.brilaro.cewe.wdyppm.v20141215.Area;
import de.brilaro.cewe.wdyppm.v20141215.AreaHtml;
import de.brilaro.cewe.wdyppm.v20141215.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v20141215.AreaImage;
import de.brilaro.cewe.wdyppm.v20141215.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v20141215.AreaSVG;
import de.brilaro.cewe.wdyppm.v20141215.AreaType;
import de.brilaro.cewe.wdyppm.v20141215.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v20141215.Group;
import de.brilaro.cewe.wdyppm.v20141215.GroupId;
import de.brilaro.cewe.wdyppm.v20141215.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v20141215.PlaneType;
import de.brilaro.cewe.wdyppm.v20141215.SubGroupId;
import de.brilaro.cewe.wdyppm.v20141215.UID;
import de.brilaro.cewe.wdyppm.v20141215.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.html.Unit;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

import std.ExceptionalFunction;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Iterating the editor yields the document's groups in logical page order, as produced by
 * getGroups.
 */
public class PostcardEditorV20141215 implements Iterable<Group> {

	/**
	 * Prefix joined with a GroupId name to build one area id per group, e.g. ImageSide gives
	 * PRODUCTION_BACKGROUND_ImageSide.
	 */
	private static final String PRODUCTION_BACKGROUND_ = "PRODUCTION_BACKGROUND_";
	/**
	 * setSeparator removes the areas with this id and SEPARATOR_TEXT before placing a new
	 * separator, but only the logo area is added again.
	 */
	public static final String SEPARATOR_LOGO = "SEPARATOR_LOGO";
	private static final String SEPARATOR_TEXT = "SEPARATOR_TEXT";
	/**
	 * a STATIC String ID which means reserved
	 */
	public static final String UID_RESERVED = "RESERVED";
	/**
	 * a STATIC String ID which means right foreground mask which is placed over right stamp bg/image
	 */
	public static final String UID_RIGHT_FOREGROUND = "RIGHT_FOREGROUND";
	/**
	 * Alias of the UID constant, so callers of this editor can refer to the stamp user area id
	 * without importing UID.
	 */
	public static final String UID_STAMP_USERAREA = UID.STAMP_USERAREA;

	/**
	 * The three fields are assigned once in the constructor; ppm is the document being edited and
	 * prodParam is the construction manual matching its article id.
	 */
	private CWResources resources;
	private ProjectDocumentPostcardV20141215 ppm;
	private ConstructionManualDirectPostcard prodParam;

	/**
	 * Edits an already loaded document in place; the plane update below mutates it before the
	 * editor is returned, and a missing construction manual surfaces as PostcardEditorException.
	 */
	public static PostcardEditorV20141215 edit(CWResources resources, ProjectDocumentPostcardV20141215 ppm) throws PostcardEditorException {
		try {
			int articleId = ppm.getArticleIdAsInt();
			ConstructionManualDirectPostcard cmdp = resources.getConstructionManualsProvider().getConstructionManualDirectPostcard(articleId);
			PostcardEditorV20141215 pe = new PostcardEditorV20141215(resources, ppm, cmdp);

			// always try to update the planes to keep up to date with the cmdp file
			pe.updatePlaneDefinitions();
			return pe;
		} catch (EntityNotFoundException e) {
			throw new PostcardEditorException(e);
		}
	}

	/**
	 * Loads project.ppm from the given transaction first; any failure, including read or XML
	 * unmarshalling errors, is wrapped in PostcardEditorException.
	 */
	public static PostcardEditorV20141215 edit(CWResources resources, DataSourceTransaction t0) throws PostcardEditorException {
		try {
			ProjectDocumentPostcardV20141215 ppm = readProjectData(t0, Path.create("project.ppm"));
			int articleId = ppm.getArticleIdAsInt();
			ConstructionManualDirectPostcard cmdp = resources.getConstructionManualsProvider().getConstructionManualDirectPostcard(articleId);
			PostcardEditorV20141215 pe = new PostcardEditorV20141215(resources, ppm, cmdp);

			// always try to update the planes to keep up to date with the cmdp file
			pe.updatePlaneDefinitions();
			return pe;
		} catch (Exception e) {
			throw new PostcardEditorException(e);
		}

	}

	/**
	 * DS.read hands the stream to the lambda, which turns every parse or unmarshal throwable into
	 * a DSErr result; a non-ok result is then rethrown here as IOException.
	 */
	private static ProjectDocumentPostcardV20141215 readProjectData(DataSourceTransaction t, Path path) throws IOException {
		Result<ProjectDocumentPostcardV20141215, DSErr> res = DS.read(t,
				path,
				inputStream -> {
					try {
						Document doc = XMLHelper.load(inputStream);
						return Result.ok(new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), ProjectDocumentPostcardV20141215.class));
					} catch (Throwable t1) {
						return Result.err(DSErr.auto(t1));
					}
				});
		if (!res.isOk()) {
			throw new IOException(res.getErr().asException());
		}
		return res.get();
	}

	/**
	 * Only stores its arguments; it is private so that every editor goes through edit, which also
	 * runs updatePlaneDefinitions.
	 */
	private PostcardEditorV20141215(CWResources resources, ProjectDocumentPostcardV20141215 ppm, ConstructionManualDirectPostcard cmap)
			throws EntityNotFoundException {
		this.resources = resources;
		this.ppm = ppm;
		this.prodParam = cmap;

	}

	/**
	 * Copies every plane of the construction manual into the document, keyed by the PlaneType
	 * parsed from the plane id, and connects it to the address side group; every plane except the
	 * two page cut planes is also connected to the image side group.
	 */
	private void updatePlaneDefinitions() {
		for (Plane plane : prodParam.getPlanes()) {

			de.brilaro.cewe.wdyppm.v20141215.Plane p = new de.brilaro.cewe.wdyppm.v20141215.Plane(plane.asRectF());
			ppm.putPlane(null, PlaneType.fromString(plane.getPlaneId()), p);

			// page cut planes are not connected to the image side
			if (!(p.getId() == PlaneType.LeftPageCut || p.getId() == PlaneType.RightPageCut)) {
				ppm.connectPlane(GroupId.ImageSide, PlaneType.fromString(plane.getPlaneId()));
			}

			ppm.connectPlane(GroupId.AddressSide, PlaneType.fromString(plane.getPlaneId()));
		}
	}

	/**
	 * Places a given production background on the postcard. Any background previously placed by this method for the
	 * same groupId is removed first.
	 *
	 * @param gid
	 * @param background the background to place, or null to only remove the existing one
	 * @return the ids of the newly created areas
	 */
	@Deprecated
	public List<String> setProductionBackground(GroupId gid, Id background) {
		// first try to find an existing background, if yes, remove it
		String areaName = PRODUCTION_BACKGROUND_ + gid.name();
		// Removing first keeps at most one production background per group created by this method.
		if (ppm.hasArea(areaName)) {
			ppm.removeArea(areaName);
		}

		// A null background therefore only removes the previous one and reports no new areas.
		if (background == null) {
			return new ArrayList<>(0);
		}

		Area area = ppm.addArea(gid, SubGroupId.USER(), areaName, AreaType.ProductionBackground);
		AreaProductionBackground apb = area.getAbstraction(AreaProductionBackground.class);
		apb.setBackground(background);
		apb.setAlignment(BackgroundAlignment.CENTER2);
		// fill the whole single page bleed area
		apb.getArea().set(ppm.getPlaneBounds(gid, PlaneType.SinglePageBleed));

		// When a background is given the returned list holds exactly the one new area id.
		ArrayList<String> newUIDs = new ArrayList<String>(1);
		newUIDs.add(area.getId());
		return newUIDs;
	}

	/**
	 * Removes both separator areas, then copies the logo SVG from the resources into the caller's
	 * transaction as images/separator_logo.svg, replaces the title placeholder with the separator
	 * text, writes it back, links the area to that copy and positions it. Every failure along the
	 * way is rethrown as PostcardEditorException.
	 */
	public void setSeparator(String separatorText, DataSourceTransaction t0) throws PostcardEditorException {

		try {

			// first, delete existing entries if required
			if (ppm.hasArea(SEPARATOR_LOGO)) {
				ppm.removeArea(SEPARATOR_LOGO);
			}

			if (ppm.hasArea(SEPARATOR_TEXT)) {
				ppm.removeArea(SEPARATOR_TEXT);
			}

			if (separatorText == null) {
				// A null text is treated as empty, so the placeholder is still removed from the
				// copied markup.
				separatorText = "";
			}

			// place the new entries

			// Logo is always the same
			Area logoArea = null;
			if (true) {
				// now place the logo (scaled)
				logoArea = ppm.addArea(GroupId.AddressSide, SubGroupId.NOUSER_6, SEPARATOR_LOGO, AreaType.SVG);

				DS.get(getResources().getResources(), Path.create("raw", "cewe_logo_portrait_cewe_variable_text.svg"));
				Path pathDst = Path.createChild(Path.create("images"), "separator_logo.svg");

				// copy this file and change title and then link the resulting copy
				Result<Long, DSErr> res = null;
				// The copy runs in its own transaction on the resources data source; the source is
				// read there and the destination is written through t0.
				res = getResources().getResources().execute(DataSource.IsolationLevel.Best, t1 -> {
					return DS.copyBlob(t1, Path.create("raw", "cewe_logo_portrait_cewe_variable_text.svg"), t0, pathDst);
				});

				if (!res.isOk()) {
					throw new PostcardEditorException(res.getErr().asException());
				}

				Result<String, DSErr> r = DS.readText(t0, pathDst, "UTF-8");
				if (!r.isOk()) {
					throw new PostcardEditorException(r.getErr().asException());
				}

				// String.replace swaps every occurrence of the placeholder, not only the first.
				String logoMarkup = r.get().replace("logo.title", separatorText);

				// The error handler throws an unchecked exception, which leaves the method through
				// the outer catch.
				DS.writeText(t0, pathDst, "UTF-8", logoMarkup).ifErr(dsErr -> {
					throw new PostcardEditorException(dsErr.asException());
				});

				// The area is linked to the blob id of the rewritten copy, not to the raw
				// resource.
				logoArea.getAbstraction(AreaSVG.class).setSVG(DS.get(t0, pathDst).get().get(DTId.class).get());

				XMLDocument doc;
				try {
					// The markup is parsed only to read the root element's width and height below.
					doc = XML.load(logoMarkup);
				} catch (Throwable e) {
					throw new PostcardEditorException(e);
				}

				// Fixed logo height in the same units as x, which is converted to tenths of a
				// millimetre from the vertical separator.
				float logoHeight = 500;

				// position at the bottom of the left page cut plane - 6 * 0.1mm
				float y = ppm.getPlane(GroupId.AddressSide, PlaneType.LeftPageCut).getHeight() - 2 * 3.0f;

				// calculate logo width
				float x;
				float logoWidth;
				{

					// start at the vertical separator
					x = (float) this.getConstructionManual().getVerticalSeparator().getValue().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();

					Scalar<Scalar.UnitLength> widthU = Scalar.UnitLength.parseLength(doc.getDocumentElement().getAttribute("width"));
					Scalar<Scalar.UnitLength> heightU = Scalar.UnitLength.parseLength(doc.getDocumentElement().getAttribute("height"));
					// Example: width 200 and height 400 give ratio 0.5, so logoWidth is 250 and x
					// ends 256 units left of the separator.
					float ratio = widthU.floatValue() / heightU.floatValue();
					logoWidth = logoHeight * ratio;

					// Places the logo entirely to the left of the vertical separator with a gap of
					// 6 units.
					x -= logoWidth + 6;

				}

				RectF newBounds = new RectF();
				newBounds.left = x;
				// The rectangle hangs upward from y: its bottom sits at y and its top 500 units
				// higher.
				newBounds.top = y - logoHeight;
				newBounds.bottom = y;
				// once again left, so it is aligned from the left
				newBounds.right = newBounds.left + logoWidth;

				logoArea.set(newBounds);
			}


		} catch (Throwable t) {
			// Any throwable, including a PostcardEditorException thrown inside the block, is
			// wrapped once more here.
			throw new PostcardEditorException(t);
		}
	}

	/**
	 * Replaces the text of the given HTML area with a single space and sets size, colour and a
	 * font family looked up by name; invalidate is called after all setters.
	 */
	public static void applyPostcardStyleText(AreaHtml html) {

		HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(html);

		ITypeface font = SkiaGraphics.getInstance().getFontManager().getFontFamily("Palmer").getTypeface(FontStyle.Weight.NORMAL_WEIGHT,
				FontStyle.Slant.UPRIGHT_SLANT);
		editor.setText(" ");
		editor.setTextSize(12.0f, Unit.POINT);

		editor.setColor(0xff00387d);
		editor.setFont(font);
		editor.invalidate();

	}

	/**
	 * Recreates the stamp background: removes the old area, adds an image area on the address side
	 * at the manual's outer stamp rectangle, fills it with the raw stamp image stretched to its
	 * decoded size, locks it and finally renames it to UID.STAMP_BACKGROUND. Any failure is
	 * rethrown as IOException.
	 */
	public void resetStampBackground() throws IOException {
		try {
			if (ppm.hasArea(UID.STAMP_BACKGROUND)) {
				ppm.removeArea(UID.STAMP_BACKGROUND);
			}

			final Rect r = prodParam.getAreaStampOuter();
			final Area a = ppm.addArea(GroupId.AddressSide, SubGroupId.ARTWORK_FOREGROUND(), AreaType.Image);
			a.setLeft(r.getLeft());
			a.setWidth(r.getWidth());
			a.setTop(r.getTop());
			a.setHeight(r.getHeight());

			{
				Result<DTO, DSErr> r1 = DS.get(getCWResources().getResources(), Path.create("raw", "fpc52_stamp.png"));

				a.getAbstraction(AreaImage.class).setImage(r1.get().get(DTId.class).get());

				// fit image to actual size
				Dimension size = DS.read(getCWResources().getResources(), r1.get().get(DTId.class).get(), new ExceptionalFunction<Result<Dimension, DSErr>, InputStream, IOException>() {
					@Override
					public Result<Dimension, DSErr> apply(InputStream v) throws IOException {
						try {
							return Result.ok(ImageDecoder.decodeInfo(v).getRotatedSize());
						} catch (Throwable throwable) {
							return Result.err(DSErr.auto(throwable));
						}
					}

				}).get();
				UtilWDYPPM.scale_stretch(size, a.getAbstraction(AreaImage.class), false);
			}

			a.setFixedContent(true);
			a.setFixedRotation(true);
			a.setFixedTopLeft(true);
			a.setFixedWidthHeight(true);
			a.setFixedZ(true);

			// Besides the fixed flags shared with the masks, this area also marks its content as
			// swappable and its removal as fixed.
			a.setFixedContentSwappable(true);
			a.setFixedRemoval(true);

			// give the new area the well-known stamp background id
			ppm.changeId(a.getId(), UID.STAMP_BACKGROUND);
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	/**
	 * Removes and recreates the two address side mask areas, the right foreground over the right
	 * page cut inset and the reserved area from the manual's reserved rectangle; both get the same
	 * stretched white image, fixed flags and a keep-out zone. Failures are rethrown as
	 * PostcardEditorException.
	 */
	public void resetForegroundMasks() throws IOException {
		try {
			// white in white / white shimmering through
			if (ppm.hasArea(UID_RIGHT_FOREGROUND)) {
				ppm.removeArea(UID_RIGHT_FOREGROUND);
			}

			// empty space in which the print job is placed
			if (ppm.hasArea(UID_RESERVED)) {
				ppm.removeArea(UID_RESERVED);
			}

			// The bleed bounds' left and top are used as margin offsets below; the inline comment
			// notes they are negative.
			RectF bounds = ppm.getPlaneBounds(null, PlaneType.SinglePageBleed); //bounds of content

			// the right foreground mask
			RectF p = this.ppm.getPlane(null, PlaneType.RightPageCut).getInset().asRectF();//rand negativ links, rechts, oben und unten
			final Area foregroundArea = ppm.addArea(GroupId.AddressSide, SubGroupId.ARTWORK_FOREGROUND(), UID_RIGHT_FOREGROUND, AreaType.Image);
			foregroundArea.setLeft(p.left);
			foregroundArea.setWidth(p.width() - bounds.left);// rand nur rechts
			foregroundArea.setTop(p.top + bounds.top);
			// Example: with bounds.top of -30 the area starts 30 units higher and gets 60 units
			// taller, extending equally above and below; a bounds.left of -30 adds 30 units of
			// width on the right only.
			foregroundArea.setHeight(p.height() + (-bounds.top * 2));//rand oben und unten

			Dimension size;
			Result<DTO, DSErr> resRaw;
			{// load resource white.png and calculate its size for later stretch
				// The white image and its decoded size are loaded once and reused for both mask
				// areas.
				resRaw = DS.get(getCWResources().getResources(), Path.create("raw", "white.png"));
				size = DS.read(getCWResources().getResources(), resRaw.get().get(DTId.class).get(), inputStream -> Result.ok(ImageDecoder.decodeInfo(inputStream).getRotatedSize())).get();
				foregroundArea.getAbstraction(AreaImage.class).setImage(resRaw.get().get(DTId.class).get());
				UtilWDYPPM.scale_stretch(size, foregroundArea.getAbstraction(AreaImage.class), true);
			}

			foregroundArea.setFixedContent(true);
			foregroundArea.setFixedRotation(true);
			foregroundArea.setFixedTopLeft(true);
			foregroundArea.setFixedWidthHeight(true);
			foregroundArea.setFixedZ(true);
			foregroundArea.setKeepOutZone(true);

			Rect d = prodParam.getAreaReservedDPost();
			final Area reservedArea = ppm.addArea(GroupId.AddressSide, SubGroupId.ARTWORK_FOREGROUND(), UID_RESERVED, AreaType.Image);
			// Example: with bounds.left of -30 the left edge moves 30 units left and the width
			// grows by 30, so the right edge stays at the manual's left plus width, and the height
			// grows by 30 downward from the unchanged top.
			reservedArea.setLeft(d.getLeft() + bounds.left);
			reservedArea.setWidth(d.getWidth() - bounds.left);//rand nur rechts und untem
			reservedArea.setTop(d.getTop());
			reservedArea.setHeight(d.getHeight() - bounds.left);

			reservedArea.getAbstraction(AreaImage.class).setImage(resRaw.get().get(DTId.class).get());
			UtilWDYPPM.scale_stretch(size, reservedArea.getAbstraction(AreaImage.class), true);
			reservedArea.setFixedContent(true);
			reservedArea.setFixedRotation(true);
			reservedArea.setFixedTopLeft(true);
			reservedArea.setFixedWidthHeight(true);
			reservedArea.setFixedZ(true);
			reservedArea.setKeepOutZone(true);

		} catch (Throwable t) {
			throw new PostcardEditorException(t);
		}

	}

	/**
	 * Persists the current state
	 */
	public void save(DataSourceTransaction t) throws Exception {
		// Writes the current document, including all edits made through this editor, to
		// project.ppm within the given transaction.
		persist(t, getDocument());
	}

	private void persist(DataSourceTransaction t, Object ppm) throws Exception {
		saveProjectData(t, Path.create("project.ppm"), ppm);
	}

	/**
	 * Marshals the object into a fresh XML document with root element document and streams it out;
	 * exceptions inside the writer and a non-ok write result both surface as IOException.
	 */
	private void saveProjectData(DataSourceTransaction t, Path path, Object ppm) throws IOException {
		Result<None, DSErr> r = DS.write(t, path, outputStream -> {
			try {
				XMLMarshaller m = new XMLMarshaller();
				Document doc = XMLHelper.createDocument("document");
				m.marshal(doc.getDocumentElement(), ppm);

				XMLHelper.transform(doc, outputStream);

				return Result.none();
			} catch (Throwable t1) {
				throw new IOException(t1);
			}
		});

		if (!r.isOk()) {
			throw new IOException(r.getErr().asException());
		}
	}


	/**
	 * Sets a new address and removes placeholder if applicable, or no address - then it includes a placeholder
	 */
	public void setAddress(Address a) {
		// Assumes the document already contains the area with the artwork address id.
		AreaHtmlWithAddress ahtml = ppm.getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class);

		// Without an address, sample values from the address layout fields for the locale's
		// country and the key account fill a placeholder address, and the area is flagged as
		// placeholder and empty.
		if (a == null) {
			a = new Address();
			try {
				Field.Fields fields = resources.getAddressLayoutProvider().getFields(resources.getLocale().getCountry(), resources.getServiceProvider().getKeyaccount());

				a.setSalutation(fields.getField("salutation").getSampleValue());
				a.setFirstname(fields.getField("firstname").getSampleValue());
				a.setLastname(fields.getField("lastname").getSampleValue());
				a.setStreet(fields.getField("street").getSampleValue());
				a.setZip(fields.getField("zip").getSampleValue());
				a.setCity(fields.getField("city").getSampleValue());
				a.setCountry(fields.getField("country").getSampleValue());

				ahtml.setAddress(a, PostcardMarkupGeneratorV20141215.getPostcardMarkup(getCWResources()));
				ahtml.setPlaceholderAddress(true);
				ahtml.setEmpty(true);
			} catch (IOException e) {
				// Lookup failures are only printed, leaving the placeholder and empty flags
				// unchanged.
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (EntityNotFoundException e) {
				e.printStackTrace();
			}

		} else {
			ahtml.setAddress(a, PostcardMarkupGeneratorV20141215.getPostcardMarkup(getCWResources()));
			ahtml.setPlaceholderAddress(false);
			ahtml.setEmpty(false);
		}
		// Runs in every case, so even after a failed field lookup the area receives the new,
		// possibly partly filled, Address.
		ahtml.setAddress(a, PostcardMarkupGeneratorV20141215.getPostcardMarkup(getCWResources()));

	}

	private CWResources getCWResources() {
		return resources;
	}


	public ProjectDocumentPostcardV20141215 getDocument() {
		return ppm;
	}

	public ConstructionManualDirectPostcard getConstructionManual() {
		return prodParam;
	}

	public CWResources getResources() {
		return resources;
	}

	@Override
	public Iterator<Group> iterator() {
		return getGroups().iterator();
	}

	/**
	 * Returns a sorted copy, leaving the document's own group list untouched; Collections.sort is
	 * stable, so groups with the same logical page number keep their document order.
	 */
	public List<Group> getGroups() {
		//we have to sort the groups

		List<Group> groups = new ArrayList<>(ppm.getGroups());
		Collections.sort(groups, new Comparator<Group>() {
			@Override
			public int compare(Group group1, Group group2) {
				return group1.getId().getLogicalPageNumber() - group2.getId().getLogicalPageNumber();
			}
		});

		return groups;
	}

	/**
	 * Returns the first plane whose parsed id equals the type and throws a RuntimeException when
	 * none matches.
	 */
	private Plane getDPlaneByType(List<Plane> planes, PlaneType type) {
		for (Plane p : planes) {
			if (PlaneType.fromString(p.getPlaneId()) == type) {
				return p;
			}
		}

		throw new RuntimeException("unkown type in defs " + type);

	}

	/**
	 * Unchecked, so the editor's methods can throw it without declaring it; the constructors only
	 * pass message and cause on.
	 */
	public static class PostcardEditorException extends RuntimeException {

		private static final long serialVersionUID = 844194744045804838L;

		public PostcardEditorException() {
			super();
		}

		public PostcardEditorException(String message, Throwable cause) {
			super(message, cause);
		}

		public PostcardEditorException(String message) {
			super(message);
		}

		public PostcardEditorException(Throwable cause) {
			super(cause);
		}
	}

}
