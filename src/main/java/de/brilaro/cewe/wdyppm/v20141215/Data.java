/*
 * XML-mapped "data" element of one area that serves several area roles at once: HTML, HTML with
 * address, image, SVG, production background and calendar. The image, SVG, rendered-image and
 * background accessors all share one file attribute, which is parsed lazily into a cached Id. Hue,
 * fading and alignment are stored as constant names and read back with each enum's fromString. The
 * inner image matrix is kept both as a semicolon-separated string for serialization and as a
 * 9-float cache, and getDPI derives resolution from the cache. The area-type checks and geometry
 * setters go through the parent Area, which updateParent must set first.
 */
package de.brilaro.cewe.wdyppm.v20141215;

import com.brilaro.wdg.skia.Matrix;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.OperationNotSupportedException;
import de.brilaro.core.text.UtilText;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

import std.Optional;
import std.datasource.abstractions.dao.Id;

@Root(name = "data")
public class Data implements AreaHtml, AreaHtmlWithAddress, AreaImageSamsung, AreaImage, AreaSVG, AreaProductionBackground, AreaSVGCalendarium, Hashable {

	/**
	 * Address, markup and each image effect are copied through their own createCopy, while strings
	 * and Booleans are shared. parent and the transient caches are left unset, so the copy has no
	 * area until updateParent and rebuilds its caches on demand.
	 */
	static Data createCopy(Data d) {
		Data n = new Data();

		if (d.address != null) {
			n.address = Address.createCopy(d.address);
		}
		n.backgroundAlignment = d.backgroundAlignment;
		n.backgroundFading = d.backgroundFading;
		n.backgroundHue = d.backgroundHue;

		n.empty = d.empty;
		n.file = d.file;
		n.isPlaceHolderAddress = d.isPlaceHolderAddress;

		if (d.imageEffects != null) {
			n.imageEffects = new ArrayList<>();
			for (Properties p : d.imageEffects)
				n.imageEffects.add(Properties.createCopy(p));
		}

		n.innerImageMatrix = d.innerImageMatrix;

		if (d.markup != null) {
			n.markup = Markup.createCopy(d.markup);
		}

		n.originalFileForSamm = d.originalFileForSamm;
		n.sammFile = d.sammFile;
		return n;
	}

	/**
	 * Not serialized; set only through updateParent.
	 */
	private transient Area	parent;

	public Data() {
		// nothing to do here
	}

	@Attribute
	private String		file;

	@Attribute
	private String		sammFile;

	/**
	 * Parsed form of file, set by getSVG on first read and by setSVG; stays null while file is
	 * null.
	 */
	private transient Id	fileCache;

	@Attribute
	private String		originalFileForSamm;

	@ElementList(entry = "imageEffect")
	private List<Properties>	imageEffects;

	@Attribute
	private String				innerImageMatrix;

	/**
	 * Parsed form of innerImageMatrix; getDPI reads it directly.
	 */
	private transient float[]	innerImageMatrixCache;

	@Attribute
	private String	backgroundHue;
	@Attribute
	private String	backgroundFading;
	@Attribute
	private String	backgroundAlignment;

	@Attribute
	private Boolean	isPlaceHolderAddress;

	@Attribute
	private Boolean	empty;

	@Element
	private Markup	markup;

	@Element
	private Address	address;

	/**
	 * DPI at or below which an image counts as low resolution.
	 */
	public static final int	LOW_DPI	= 90;

	/**
	 * DPI at or below which an image counts as medium resolution.
	 */
	public static final int	MEDIUM_DPI	= 150;

	@Override
	public Id getSVG() {
		// When file fails to parse the cache stays null, so every call throws ValidationException
		// again.
		if (fileCache == null && file != null) {
			Optional<Id> om = Id.parse(file);
			if (om.isPresent()) {
				fileCache = om.get();
			} else {
				throw new ProjectDocument.ValidationException("file attribute contains invalid path");
			}
		}
		return fileCache;
	}

	@Override
	public void setSVG(Id id) {
		fileCache = id;
		if (id == null) {
			file = null;
		} else {
			file = id.toString();
		}
	}

	@Override
	public Id getImage() {
		return getSVG();
	}

	@Override
	public void setImage(Id id) {
		setSVG(id);
	}

	@Override
	public Id getRenderedImage() {
		return getImage();
	}

	@Override
	public void setRenderedImage(Id id) {
		setSVG(id);
	}

	/**
	 * No cache here: sammFile is parsed on each call.
	 */
	@Override
	public Id getSammImage() {
		if (sammFile == null) {
			return null;
		}
		Optional<Id> om = Id.parse(sammFile);
		if (om.isPresent()) {
			return om.get();
		} else {
			throw new ProjectDocument.ValidationException("Field sammFile contains an invalid value");
		}
	}

	@Override
	public void setSammImage(Id id) {
		if (id == null) {
			sammFile = null;
		} else {
			sammFile = id.toString();
		}
	}

	@Override
	public Id getOriginalImage() {
		if (originalFileForSamm == null) {
			return null;
		}
		Optional<Id> om = Id.parse(originalFileForSamm);
		if (om.isPresent()) {
			return om.get();
		} else {
			throw new ProjectDocument.ValidationException("Field originalFileForSamm contains an invalid value");
		}

	}

	@Override
	public void setOriginalImage(Id id) {
		if (id == null) {
			originalFileForSamm = null;
		} else {
			originalFileForSamm = id.toString();
		}
	}

	@Override
	public Address getAddress() {
		return address;
	}

	@Override
	public void setAddress(Address a, final AddressMarkupGenerator frmt) {
		// The address is stored before the formatter check, so a null formatter still replaces it
		// before throwing. The generator receives this object and so sees the new address when
		// building the markup.
		address = a;
		if (frmt == null) {
			throw new IllegalArgumentException();
		}

		String source = frmt.createMarkup(this);

		if (source == null) {
			markup = null;
		} else {
			markup = new Markup();
			markup.setMarkup(source);
		}

	}

	@Override
	public String getMarkup() {
		return markup == null ? null : markup.getMarkup();
	}

	@Override
	public void setMarkup(String markup) {
		// Markup of HtmlWithAddress areas must come from the address through setAddress; this
		// check needs a parent area.
		if (getArea().getType() == AreaType.HtmlWithAddress) {
			throw new OperationNotSupportedException("use setAddress with a MarkupFormatter");
		}
		if (markup == null) {
			this.markup = null;
		} else {
			this.markup = new Markup();
			this.markup.setMarkup(markup);
		}
	}

	@Override
	public Id getBackground() {
		return getSVG();
	}

	@Override
	public void setBackground(Id uri) {
		setSVG(uri);
	}

	@Override
	public void setMulticolorHue(BackgroundHue hue) {
		// Stores the constant name so that BackgroundHue.fromString can read it back; null clears
		// the attribute.
		backgroundHue = hue == null ? null : hue.name();
	}

	@Override
	public BackgroundHue getMulticolorHue() {
		return BackgroundHue.fromString(backgroundHue);
	}

	@Override
	public void setMulticolorFading(BackgroundFading f) {
		backgroundFading = f == null ? null : f.name();
	}

	@Override
	public BackgroundFading getMulticolorFading() {
		return BackgroundFading.fromString(backgroundFading);
	}

	@Override
	public BackgroundAlignment getAlignment() {
		return BackgroundAlignment.fromString(backgroundAlignment);
	}

	@Override
	public void setAlignment(BackgroundAlignment alignment) {
		this.backgroundAlignment = alignment == null ? null : alignment.name();
	}

	@Override
	public Area getArea() {
		return parent;
	}

	void updateParent(Area parent) {
		this.parent = parent;
	}

	@Override
	public void setLeft(float mmDistanceToLeftEdge) {
		// This and the other geometry setters forward to the parent area, so updateParent must
		// have been called.
		getArea().setLeft(mmDistanceToLeftEdge);
	}

	@Override
	public void setTop(float mmDistanceToTopEdge) {
		getArea().setTop(mmDistanceToTopEdge);
	}

	@Override
	public void setWidth(float mmWidth) {
		getArea().setWidth(mmWidth);
	}

	@Override
	public void setHeight(float mmHeight) {
		getArea().setHeight(mmHeight);
	}

	@Override
	public void setRotation(int degree) {
		getArea().setRotation(degree);
	}

	@Override
	public void setZ(int z) {
		getArea().setZ(z);
	}

	@Override
	public void getImageMatrix(float[] matrix) {
		// Copies 9 values into the caller's array. With no cache it first builds one, the identity
		// when no matrix string exists or else the parsed string, and then calls itself once to do
		// the copy.
		if (innerImageMatrixCache == null) {
			if (innerImageMatrix == null) {
				setImageMatrix(matrixCreateIdentity());
				getImageMatrix(matrix);
			} else {
				innerImageMatrixCache = parseMatrix(innerImageMatrix);
				getImageMatrix(matrix);
			}
		} else {
			System.arraycopy(innerImageMatrixCache, 0, matrix, 0, 9);
		}
	}

	@Override
	public void setImageMatrix(float[] m) {
		if (innerImageMatrixCache == null) {
			innerImageMatrixCache = new float[9];
		}
		// Copies the values, so later changes to m don't reach the cache; the string is rebuilt
		// from m.
		System.arraycopy(m, 0, innerImageMatrixCache, 0, 9);
		innerImageMatrix = flatten(m);
	}

	private String flatten(float[] m) {
		// Each value is followed by ';', e.g. the identity gives
		// "1.0;0.0;0.0;0.0;1.0;0.0;0.0;0.0;1.0;".
		StringBuilder sb = new StringBuilder(2 * 9);
		for (int i = 0; i < 9; i++) {
			sb.append(m[i]).append(";");
		}
		return sb.toString();
	}

	private float[] parseMatrix(String value) {
		float[] m = matrixCreateIdentity();
		// Fewer than nine parts throw ArrayIndexOutOfBoundsException, and a part that isn't a
		// number throws NumberFormatException.
		String[] v = UtilText.split(value, ';');
		m[0] = Float.parseFloat(v[0]);
		m[1] = Float.parseFloat(v[1]);
		m[2] = Float.parseFloat(v[2]);
		m[3] = Float.parseFloat(v[3]);
		m[4] = Float.parseFloat(v[4]);
		m[5] = Float.parseFloat(v[5]);
		m[6] = Float.parseFloat(v[6]);
		m[7] = Float.parseFloat(v[7]);
		m[8] = Float.parseFloat(v[8]);
		setImageMatrix(m);
		return m;
	}

	/**
	 * Returns an identity matrix
	 * 
	 * @return matrix
	 */
	public final static float[] matrixCreateIdentity() {
		// Row-major 3x3 with ones at 0, 4 and 8; all other entries stay 0 from array creation.
		float[] value = new float[9];
		value[0] = 1;

		value[4] = 1;

		value[8] = 1;

		return value;
	}

	@Override
	public List<Properties> getImageEffects() {
		return imageEffects;
	}

	@Override
	public void setImageEffects(List<Properties> effects) {
		imageEffects = effects;
	}

	@Override
	public Boolean isImageLowResolution() {
		// Both limits are inclusive, so 90 DPI counts as low and also as medium, and every
		// low-resolution image is also medium.
		return getDPI() <= LOW_DPI;
	}

	@Override
	public Boolean isImageMedResolution() {
		return getDPI() <= MEDIUM_DPI;
	}

	private transient Matrix	mTmpM;

	@Override
	public float getDPI() {
		if (mTmpM == null) {
			mTmpM = new Matrix();
		}

		// Fills the cache as a side effect; the identity array passed in only receives the copy.
		if (innerImageMatrixCache == null) {
			getImageMatrix(matrixCreateIdentity());
		}
		
		// note: the scaling is uniformly
		mTmpM.setValues(innerImageMatrixCache);
		
		// mapRadius(1) is the image's scale, so a larger scale gives a lower DPI, e.g. a scale of
		// 2 gives 1 / 2 / 0.03937008 * 10 ≈ 127.
		return 1f / mTmpM.mapRadius(1) / 0.03937008f * 10f;
	}

	@Override
	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	@Override
	public boolean isEmpty() {
		// Html areas use the explicit empty flag; other types count as empty when no file, SAMM
		// file or address is set.
		if (getArea().getType() == AreaType.Html) {
			return empty;
		}
		return file == null && sammFile == null && address == null;
	}

	@Override
	public Object getBackgroundColor() {
		throw new NotYetImplementedException();
	}

	@Override
	public Object getMonth() {
		throw new NotYetImplementedException();
	}

	@Override
	public void setPlaceholderAddress(boolean isPlaceholderAddress) {
		isPlaceHolderAddress = isPlaceholderAddress;
	}

	@Override
	public boolean isPlaceholderAddress() {
		return isPlaceHolderAddress;
	}

	@Override
	public void hash(HashCalculator c) {
		// Covers every serialized attribute and element but not parent or the transient caches;
		// effects are hashed one by one, and a null list adds nothing.
		c.update(address);
		c.update(backgroundAlignment);
		c.update(backgroundFading);
		c.update(backgroundHue);
		c.update(empty);
		c.update(file);
		if (imageEffects != null) {
			for (Properties p : imageEffects) {
				c.update(p);
			}
		}
		c.update(innerImageMatrix);
		c.update(isPlaceHolderAddress);
		c.update(markup);
		c.update(originalFileForSamm);
		c.update(sammFile);
	}

}
