/*
 * Converts legacy image effects, stored as name/value property lists, into filter elements whose
 * settings are written through the property system. For each imageEffect under an image area's
 * data, apply resolves a filter by the lower-cased id, takes its first template's modifiable
 * settings, and copies the old values in through a per-effect converter. Each converter reads
 * fixed property names from the OldStruct map and writes them via safeSet, so a single bad value
 * is logged while the rest still apply. The old element is then replaced by a filter element, and
 * a parsed document is always saved.
 */
package de.brilaro.cewe.ppm.migration.common;

import com.brilaro.wdg.SubBitmapIntrinsics;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilterFactory;
import com.brilaro.wdg.filter.Template;

import de.brilaro.cewe.ppm.migration.ppmbasev1x.V1AreaImage;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.property.Properties;
import de.brilaro.property.PropertySet;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

public class Migrate_ConvertKeyValueToAutoProperties implements ProjectProcessor<None> {


	private final CWProject<?> mProjectManager;

	public Migrate_ConvertKeyValueToAutoProperties(CWProject<?> projectManager) {
		this.mProjectManager = projectManager;
	}

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction txn) {
		XMLDoc doc = XMLDoc.parse(txn);
		if (doc == null) {
			return Result.none();
		}

		List<XMLElement> imageEffects = doc.match("//area[@type='Image']/data/imageEffect");
		for (XMLElement imageEffect : imageEffects) {
			// Lower-casing makes the id match regardless of case, e.g. "TuneImage" becomes
			// "tuneimage".
			String id = imageEffect.getAttribute("id").toLowerCase();
			ImageFilterFactory.Filter filter = ImageFilterFactory.getFilter(id);
			// continue skips the replacement below, so an unresolvable effect stays in the
			// document unchanged.
			if (filter == null) {
				LoggerFactory.getLogger(getClass()).warn("failed to resolve effect {}", id);
				continue;
			}

			// The first template is the base; its settings are switched on before the old values
			// are copied in.
			Template tpl = filter.getTemplates().get(0);
			FilterSettings settings = tpl.modifiableSettings();
			settings.enabled().set(true);

			//now import values
			PropertySet ps = PropertySet.create(settings);
			Map<String, OldStruct> oldSettings = new TreeMap<>();
			List<XMLElement> propertyElements = imageEffect.getChildElements("property");
			for (XMLElement propertyElement : propertyElements) {
				OldStruct o = new OldStruct();
				o.value = propertyElement.getAttribute("value");
				o.name = propertyElement.getAttribute("name");
				o.enabled = propertyElement.getAttributeAsBoolean("enabled");
				// Entries are keyed by name, so a repeated name keeps only its last entry.
				oldSettings.put(o.name, o);
			}

			// A converter that throws, e.g. because an expected property is absent and get returns
			// null, stops at that point; values already set remain, and the effect is still
			// replaced below.
			try {
				if (id.startsWith("perfectlyclear")) {
					convertPerfectlyClear(oldSettings, ps);
				} else if (id.equals("grayscale")) {
					convertGrayscale(oldSettings, ps);
				} else if (id.equals("tuneimage")) {
					convertTuneImage(oldSettings, ps);
				} else if (id.equals("sepia")) {
					convertSepia(oldSettings, ps);
				} else if (id.equals("vignette")) {
					// The vignette needs the image area element, two levels above the imageEffect,
					// to read its image matrix and size.
					V1AreaImage img = new V1AreaImage(imageEffect.getParentElement().getParentElement());
					convertVignette(oldSettings, ps, img);
				} else if (id.equals("boostup")) {
					convertBoostUp(oldSettings, ps);
				} else if (id.equals("whitebalance")) {
					convertWhitebalance(oldSettings, ps);
				} else if (id.equals("hue")) {
					convertHue(oldSettings, ps);
				} else {
					// Unknown ids still fall through to the replacement below, producing a filter
					// with the template's settings unchanged apart from enabled.
					LoggerFactory.getLogger(getClass()).warn("unkown effect {}", id);
				}
			} catch (Exception e) {
				LoggerFactory.getLogger(getClass()).warn("failed to convert the entire settings from " + id, e);
			}

			//delete old, create new
			XMLElement parentElement = imageEffect.getParentElement();
			// The old element is removed first, and the new filter element is then created under
			// the same data parent.
			imageEffect.delete();

			XMLElement effect2 = parentElement.createChildElement("filter");
			effect2.setAttribute("id", settings.filterId().get());
			serializeNewSettings(settings, effect2);
		}


		return doc.save(txn);
	}

	/**
	 * Marshals the settings through their single implemented interface and writes each resulting
	 * string as its own p child, in the order marshal returns them. A settings class implementing
	 * zero or several interfaces raises a RuntimeException, which apply does not catch.
	 */
	private void serializeNewSettings(FilterSettings settings, XMLElement parent) {
		Class[] interfaces = settings.getClass().getInterfaces();
		if (interfaces.length != 1) {
			throw new RuntimeException("expected only a single contract " + Arrays.toString(interfaces));
		}

		List<String> list = Properties.marshal(interfaces[0], settings);
		for (String s : list) {
			XMLElement p = parent.createChildElement("p");
			p.setValue(s);
		}
	}

	@Override
	public JSONObject describe() {
		return new JSONObject();
	}


	private void convertHue(Map<String, OldStruct> oldSettings, PropertySet ps) {
		float weightHue = oldSettings.get("weightHue").asFloat();


		safeSet(ps, weightHue, "weightHue");
	}

	private void convertWhitebalance(Map<String, OldStruct> oldSettings, PropertySet ps) {
		float weightRed = oldSettings.get("weightRed").asFloat();
		float weightGreen = oldSettings.get("weightGreen").asFloat();
		float weightBlue = oldSettings.get("weightBlue").asFloat();
		boolean auto = oldSettings.get("auto").asBool();


		// Weights above 1 are read as a 0 to 255 range and scaled to 0 to 1, e.g. 255, 128, 0
		// becomes 1.0, about 0.502 and 0.0; all three are scaled together, so their ratio is kept.
		float max = max(weightRed, weightGreen, weightBlue);
		if (max > 1.0f) {
			//convert it
			weightRed /= 255.0f;
			weightGreen /= 255.0f;
			weightBlue /= 255.0f;
		}

		safeSet(ps, auto, "auto");
		safeSet(ps, weightRed, "weightRed");
		safeSet(ps, weightGreen, "weightGreen");
		safeSet(ps, weightBlue, "weightBlue");
	}

	private void convertBoostUp(Map<String, OldStruct> oldSettings, PropertySet ps) {
		float weightRed = oldSettings.get("weightRed").asFloat();
		float weightGreen = oldSettings.get("weightGreen").asFloat();
		float weightBlue = oldSettings.get("weightBlue").asFloat();

		safeSet(ps, weightRed, "weightRed");
		safeSet(ps, weightGreen, "weightGreen");
		safeSet(ps, weightBlue, "weightBlue");
	}

	private void convertVignette(Map<String, OldStruct> oldSettings, PropertySet ps, V1AreaImage parentNode) {
		float strength = oldSettings.get("strength").asFloat();

		//read raw matrix
		float[] imageMatrix = parentNode.getImageMatrix();
		// The area's image matrix, width and height are bundled into one SubBitmapIntrinsics
		// value, stored as subBitmap next to the strength.
		SubBitmapIntrinsics subBitmapIntrinsics = new SubBitmapIntrinsics(imageMatrix, parentNode.getWidth(), parentNode.getHeight());




		safeSet(ps, strength, "strength");
		safeSet(ps, subBitmapIntrinsics, "subBitmap");
	}

	private void convertSepia(Map<String, OldStruct> oldSettings, PropertySet ps) {
		float contrast = oldSettings.get("contrast").asFloat();
		float gammaCorrection = oldSettings.get("gammaCorrection").asFloat();

		safeSet(ps, contrast, "contrast");
		safeSet(ps, gammaCorrection, "gammaCorrection");
	}

	private void convertTuneImage(Map<String, OldStruct> oldSettings, PropertySet ps) {
		float brightness = oldSettings.get("brightness").asFloat();
		float contrast = oldSettings.get("contrast").asFloat();
		// contrast carries both a value and its own enabled flag, which go to the separate paths
		// contrast.value and contrast.enabled.
		boolean contrastEnabled = oldSettings.get("contrast").enabled;
		float saturation = oldSettings.get("saturation").asFloat();
		float gammaCorrection = oldSettings.get("gammaCorrection").asFloat();
		boolean equalization = oldSettings.get("equalization").asBool();

		safeSet(ps, brightness, "brightness");
		safeSet(ps, contrast, "contrast", "value");
		safeSet(ps, contrastEnabled, "contrast", "enabled");

		safeSet(ps, saturation, "saturation");
		safeSet(ps, gammaCorrection, "gammaCorrection");
		safeSet(ps, equalization, "equalization");


	}

	private void convertGrayscale(Map<String, OldStruct> oldSettings, PropertySet ps) {
		float weightRed = oldSettings.get("weightRed").asFloat();
		float weightGreen = oldSettings.get("weightGreen").asFloat();
		float weightBlue = oldSettings.get("weightBlue").asFloat();
		boolean equalization = oldSettings.get("equalization").asBool();

		// Same scaling as in convertWhitebalance: values above 1 are taken as 0 to 255 and divided
		// by 255.
		float max = max(weightRed, weightGreen, weightBlue);
		if (max > 1.0f) {
			//convert it
			weightRed /= 255.0f;
			weightGreen /= 255.0f;
			weightBlue /= 255.0f;
		}

		safeSet(ps, equalization, "equalization");
		safeSet(ps, weightRed, "weightRed");
		safeSet(ps, weightGreen, "weightGreen");
		safeSet(ps, weightBlue, "weightBlue");

	}

	/**
	 * Only the first three values are compared; both callers pass exactly three.
	 */
	private float max(float... values) {
		return Math.max(values[0], Math.max(values[1], values[2]));
	}

	private void convertPerfectlyClear(Map<String, OldStruct> oldSettings, PropertySet ps) {
		// notbAss holds bAss as read; it is negated below, so bAss "true" gives exposure.enabled
		// false.
		boolean notbAss = oldSettings.get("bAss").asBool();
		float exposure = oldSettings.get("exposure").asFloat();

		float contrast = oldSettings.get("contrast").asFloat();
		boolean contrastEnabled = oldSettings.get("contrast").enabled;

		float vibrancy = oldSettings.get("vibrancy").asFloat();
		boolean vibrancyEnabled = oldSettings.get("vibrancy").enabled;

		float sharpen = oldSettings.get("sharpen").asFloat();
		boolean sharpenEnabled = oldSettings.get("sharpen").enabled;

		float tint = oldSettings.get("tint").asFloat();
		boolean tintEnabled = oldSettings.get("tint").enabled;


		safeSet(ps, !notbAss, "exposure", "enabled");
		safeSet(ps, exposure, "exposure", "value");

		safeSet(ps, contrastEnabled, "contrast", "enabled");
		safeSet(ps, contrast, "contrast", "value");

		safeSet(ps, vibrancyEnabled, "vibrancy", "enabled");
		safeSet(ps, vibrancy, "vibrancy", "value");

		safeSet(ps, sharpenEnabled, "sharpen", "enabled");
		safeSet(ps, sharpen, "sharpen", "value");

		safeSet(ps, tintEnabled, "tint", "enabled");
		safeSet(ps, tint, "tint", "value");
	}

	/**
	 * Writes one value at a property path such as ("contrast", "value"); a failure is logged and
	 * swallowed so the remaining values still get set.
	 */
	private void safeSet(PropertySet ps, Object value, String... prop) {
		try {
			ps.setValue(value, prop);
		} catch (Exception e) {
			LoggerFactory.getLogger(getClass()).warn("failed to set value into new settings", e);
		}
	}


	/**
	 * One legacy property entry; value stays as text and is parsed only when a converter asks for
	 * it.
	 */
	private static class OldStruct {
		public boolean enabled;
		public String name;
		public String value;

		boolean asBool() {
			// Yields true only for "true" in any letter case; null or any other text gives false.
			return Boolean.parseBoolean(value);
		}

		float asFloat() {
			// Throws on null or non-numeric text, which ends the current converter inside the
			// catch in apply.
			return Float.parseFloat(value);
		}
	}
}
