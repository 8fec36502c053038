/*
 * Root model of a version 2 design style. unmarshal reads the header (element id, gsel, numeric
 * id, and name and description from the first language) and takes the pages, templates and
 * rulesets objects. It then lets rulesets resolve their name references before templates compute
 * effective rulesets, and both steps receive this style. Lookups and the gather methods delegate
 * to rulesets or templates, so they need a completed unmarshal. gatherAllDependencies collects
 * their results into one dependency object. preloadLayouts stores a layout filter handle that
 * dropPreloadedLayouts releases.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.wdyppm.v1.InnerElementString;
import de.brilaro.core.log.Log;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.List;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

@Root(name = "designStyleV2")
public class DesignStyleV2 implements CustomUnmarshalling {
	String mDesignElementId;
	GSELEnum mGsel;
	int mId;
	String mDisplayName;
	String mDescription;

	Pages mPages;
	Templates mTemplates;
	Rulesets mRulesets;
	/**
	 * Set by preloadLayouts and released and cleared by dropPreloadedLayouts; null when nothing is
	 * loaded.
	 */
	LayoutProvider.LayoutFilterRef mPreparedLayouts;

	private final String NO_DESCRIPTION = "NO DESCRIPTION";
	private final String NO_NAME = "NO NAME";

	/**
	 * A null orientation is passed through to templates, as gatherAllDependencies also does.
	 */
	public void preloadLayouts(LayoutProvider p, @Nullable OrientationEnum orientation) {
		mPreparedLayouts = p.loadLayoutFilters(gatherRequiredLayoutCollections(orientation));
	}

	/**
	 * Does nothing when no handle is held, so repeated calls are harmless.
	 */
	public synchronized void dropPreloadedLayouts(){
		if (mPreparedLayouts != null){
			mPreparedLayouts.drop();
			mPreparedLayouts = null;
		}
	}

	public String[] gatherRequiredPassepartouts() {
		return mRulesets.gatherRequiredPassepartouts();
	}


	public String[] gatherRequiredLayoutCollections(@Nullable OrientationEnum orientation) {
		return mTemplates.gatherRequiredLayoutCollections(orientation);
	}


	public String[] gatherRequiredFonts() {
		return mRulesets.gatherRequiredFonts();
	}


	public String[] gatherRequiredBackgrounds() {
		return mRulesets.gatherRequiredBackgrounds();
	}


	public String[] gatherRequiredCliparts() {
		return mRulesets.gatherRequiredCliparts();
	}


	public String getDesignElementId() {
		return mDesignElementId;
	}


	public void setDesignElementId(String designElementId) {
		this.mDesignElementId = designElementId;
	}


	public GSELEnum getGsel() {
		return mGsel;
	}


	public void setGsel(GSELEnum gsel) {
		this.mGsel = gsel;
	}


	public int getId() {
		return mId;
	}


	public void setId(int id) {
		this.mId = id;
	}


	public Pages getPages() {
		return mPages;
	}


	public void setPages(Pages pages) {
		mPages = pages;
	}


	public Templates getTemplates() {
		return mTemplates;
	}


	public void setTemplates(Templates templates) {
		mTemplates = templates;
	}


	public Rulesets getRulesets() {
		return mRulesets;
	}


	public void setRulesets(Rulesets rulesets) {
		this.mRulesets = rulesets;
	}


	public Ruleset getRuleset(String index) {
		return mRulesets.getRuleset(index);
	}


	public String getDisplayName() {
		return mDisplayName;
	}


	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}


	public String getDescription() {
		return mDescription;
	}


	public void setDescription(String description) {
		mDescription = description;
	}

	@Root(name = "__designStyleV2")

	public static class XML {
		@de.brilaro.xml.serializer.reflection.Element Header header;

		@Root(name = "__dsv2_header")
		public static class Header {
			@de.brilaro.xml.serializer.reflection.Element(name = "designElementId") InnerElementString designElementId;
			@de.brilaro.xml.serializer.reflection.Element(name = "gsel") InnerElementString gsel;
			@de.brilaro.xml.serializer.reflection.Element(name = "id") InnerElementString id;


			@Root(name = "language")
			public static class Language {
				@Attribute String value;
				@de.brilaro.xml.serializer.reflection.Element(name = "description") InnerElementString desc;
				@de.brilaro.xml.serializer.reflection.Element(name = "name") InnerElementString name;
			}

			@ElementList(entry = "language") List<Language> languages;
		}

		@de.brilaro.xml.serializer.reflection.Element Pages pages;
		@de.brilaro.xml.serializer.reflection.Element Templates templates;
		@de.brilaro.xml.serializer.reflection.Element Rulesets rulesets;
	}


	@Override public void unmarshal(Element root) throws UnmarshallingException {
		try {
			XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
			XML xml = unmarshaller.unmarshal(root, XML.class);

			if (xml.header != null) {
				// A missing header field leaves the element id null; a present one is trimmed.
				mDesignElementId = xml.header.designElementId != null ? xml.header.designElementId.getValue().trim() : null;

				if (xml.header.gsel != null) {
					mGsel = GSELEnum.fromXML(xml.header.gsel.getValue().trim());
				} else {
					mGsel = null;
				}
				if (xml.header.id != null) {
					// Parsed as long and then cast to int, so out-of-range values wrap; 4294967297
					// becomes 1. Without an id element, mId keeps its prior value.
					mId = (int) Long.parseLong(xml.header.id.getValue().trim());
				}
			}

			mPages = xml.pages;
			mTemplates = xml.templates;
			mRulesets = xml.rulesets;

			// Placeholders are set first, so a missing language list or missing name or
			// description leaves them in place.
			mDisplayName = NO_NAME;
			mDescription = NO_DESCRIPTION;
			if (xml.header == null || xml.header.languages == null || xml.header.languages.isEmpty()) {
				Log.w(getClass(), "Style is missing some header-fields!");
			}else{
				// Only the first language entry is read, and any others are ignored.
				XML.Header.Language language = xml.header.languages.get(0);
				if (language.name != null){
					mDisplayName = language.name.getValue();
				}
				if (language.desc != null) {
					mDescription = language.desc.getValue();
				}

			}
			// A missing rulesets or templates element throws here, and the error is wrapped below
			// as UnmarshallingException.
			mRulesets.processReferences(this);
			mTemplates.computeEffectiveRulesets(this);
		} catch (Exception e) {
			throw new UnmarshallingException(e);
		}
	}


	/**
	 * Borders.processReferences calls this to resolve BY_NAME references.
	 */
	public Borders.Border findBorder(String name) {
		return mRulesets.findBorder(name);
	}


	public DesignElement findClipart(String reference) {
		return mRulesets.findClipart(reference);
	}


	public DesignElement findPassepartout(String reference) {
		return mRulesets.findPassepartout(reference);
	}


	/**
	 * Passepartouts are added after cliparts are set, so both land in the clipart list. Layout
	 * collections are gathered for every orientation by passing null.
	 */
	public DTDependencies.CWDependencies gatherAllDependencies() {
		DTDependencies.CCWDependencies result = new DTDependencies.CCWDependencies();

		result.setDesignStyles(getDesignElementId());

		result.setClipart(gatherRequiredCliparts());
		result.addCliparts(gatherRequiredPassepartouts());
		result.setFonts(gatherRequiredFonts());
		result.setLayoutCollections(gatherRequiredLayoutCollections(null));
		result.setBackgrounds(gatherRequiredBackgrounds());


		return result;
	}
}
