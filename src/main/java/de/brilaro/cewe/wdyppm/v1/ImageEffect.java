/*
 * Holds an image filter's id and settings in a form the reflection XML serializer can write as a
 * "properties" element with "p" entries. Before marshalling and hashing, the live FilterSettings
 * are turned into property strings. After unmarshalling, the strings are turned back into settings
 * using the first template of the filter named by the id. Most methods lock on the instance.
 */
package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilterFactory;
import com.brilaro.wdg.filter.Template;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.MarshalledObject;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.UnmarshalledObject;

import java.util.ArrayList;
import java.util.List;

/**
 * If a filter has been applied
 */
@Root(name = "properties")
class ImageEffect implements MarshalledObject, UnmarshalledObject, Hashable {
	/**
	 * Kept in step with the settings by setFilterSettings; unmarshalComplete uses it to find the
	 * filter whose template decodes the properties.
	 */
	@Attribute
	private String id; // required to identify the filter
	private transient FilterSettings mSettings; // transient and guarded by 'this'
	@ElementList(entry = "p")
	private List<InnerElementString> properties;

	public ImageEffect() {
		// empty
	}


	public FilterSettings getFilterSettings() {
		return mSettings;
	}

	/**
	 * A null argument also clears the id, so a cleared effect marshals with neither id nor
	 * properties.
	 */
	public synchronized void setFilterSettings(FilterSettings mSettings) {
		this.mSettings = mSettings;
		if (mSettings == null) {
			id = null;
		} else {
			id = mSettings.filterId().get();
		}
	}

	/**
	 * Copies the id and clones each property string while holding the source's lock. The copy gets
	 * no FilterSettings object.
	 */
	static ImageEffect createCopy(ImageEffect imageEffect) {
		synchronized (imageEffect) {
			ImageEffect ef = new ImageEffect();
			ef.id = imageEffect.id;
			if (imageEffect.properties != null) {
				ef.properties = new ArrayList<>(imageEffect.properties.size());
				for (InnerElementString s : imageEffect.properties) {
					ef.properties.add(s.clone());
				}
			}

			return ef;
		}
	}

	public synchronized String getFilterId() {
		return id;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void beforeMarshal() {
		if (mSettings == null) {
			properties = null;
		} else {
			// The first interface of the settings class serves as the schema for marshalling.
			Class<?> clazz = mSettings.getClass().getInterfaces()[0];
			List<String> data = de.brilaro.property.Properties.marshal(clazz, mSettings);
			properties = new ArrayList<>(data.size());
			for (int i = 0; i < data.size(); i++) {
				properties.add(new InnerElementString(data.get(i)));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void unmarshalComplete() {
		if (properties == null) {
			mSettings = null;
		} else {
			List<String> data = new ArrayList<>(properties.size());
			for (int i = 0; i < properties.size(); i++) {
				data.add(properties.get(i).getValue());
			}
			// The first template of the filter supplies the settings type the strings are decoded
			// into.
			Template template = (Template) ImageFilterFactory.getFilter(id).getTemplates().get(0);
			mSettings = de.brilaro.property.Properties.unmarshal(template.getSettings(), data);
		}
	}

	@Override
	public synchronized void hash(HashCalculator h) {
		// The properties are refreshed from the current settings first, so the hash follows the
		// live settings rather than stale strings.
		beforeMarshal();
		h.update(id);
		if (properties != null) {
			for (InnerElementString e : properties) {
				h.update(e);
			}
		}
	}
}
