/*
 * Keeps a border's settings object in memory and turns it into, and back from, a list of string
 * entries plus an id attribute when it is written or read. Before marshalling, the settings become
 * strings through Properties.marshal. After unmarshalling, the strings are turned back into
 * settings using the first template of the border that the stored id names. Hashing runs the same
 * marshalling step, so the hash covers the id and exactly the strings that would be written. Every
 * instance method except the static copy locks on the instance.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.cewe.wdyppm.v1.border.BorderFactory;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.cewe.wdyppm.v1.border.BorderTemplate;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.property.Properties;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.MarshalledObject;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.UnmarshalledObject;

import java.util.ArrayList;
import java.util.List;

@Root(name = "propertiesBorder")
public class DataBorder implements MarshalledObject, UnmarshalledObject, Hashable {
    @Attribute
    private String id;
    /**
     * Not serialized; unmarshalComplete rebuilds it from properties and id, so both must be read
     * before it is valid again.
     */
    private transient BorderSettings mSettings;

    @ElementList(entry = "p")
    private List<InnerElementString> properties;

    public synchronized BorderSettings getBorderSettings() {
        return mSettings;
    }

    /**
     * Keeps id in step with the settings, so a later unmarshal looks up the same border; null
     * clears both.
     */
    public synchronized void setBorderSettings(BorderSettings settings) {
        mSettings = settings;
        if (settings == null) {
            id = null;
        } else {
            id = settings.borderId().get();
        }
    }

    /**
     * The copy shares the same settings object but gets a clone of each property entry; null
     * properties stay null. No lock is taken on the source.
     */
    static DataBorder createCopy(DataBorder dataBorder) {
        DataBorder copy = new DataBorder();
        copy.id = dataBorder.id;
        copy.mSettings = dataBorder.mSettings;
        if (dataBorder.properties != null) {
            copy.properties = new ArrayList<>(dataBorder.properties.size());
            for (InnerElementString element : dataBorder.properties) {
                copy.properties.add(element.clone());
            }
        }

        return copy;
    }

    public synchronized String getBorderId() {
        return id;
    }

    @Override
    public synchronized void beforeMarshal() {
        if (mSettings == null) {
            properties = null;
            return;
        }
        // The settings class must implement at least one interface, and the first one it declares
        // decides which properties are written.
        List<String> values = Properties.marshal(mSettings.getClass().getInterfaces()[0], mSettings);
        properties = new ArrayList<>(values.size());
        for (int i = 0; i < values.size(); i++) {
            properties.add(new InnerElementString(values.get(i)));
        }
    }

    @Override
    public synchronized void unmarshalComplete() {
        if (properties == null) {
            mSettings = null;
            return;
        }
        List<String> values = new ArrayList<>(properties.size());
        for (int i = 0; i < properties.size(); i++) {
            values.add(properties.get(i).getValue());
        }
        // Needs id to name a border known to the factory with at least one template; the strings
        // are applied onto that first template's modifiable settings.
        BorderTemplate template = BorderFactory.getBorder(id).getTemplates().get(0);
        mSettings = Properties.unmarshal(template.modifiableSettings(), values);
    }

    @Override
    public synchronized void hash(HashCalculator hashCalculator) {
        // Refreshes properties from the current settings first, so the hash matches what would be
        // marshalled; as a side effect the properties field is overwritten.
        beforeMarshal();
        hashCalculator.update(id);
        if (properties != null) {
            for (InnerElementString e : properties) {
                hashCalculator.update(e);
            }
        }
    }
}
