/*
 * Serializable effect entry of an MCF image, mapped to XML by the reflection serializer as an
 * integer id attribute plus a list of effectKV child elements. isBorder classifies the id by an
 * inclusive range, and clone makes a deep copy by cloning each entry. The nested model classes are
 * not serialized fields. Each one describes a single parameter for an editor, and ModelScalar and
 * ModelBoolean supply the typed default value.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One effect of an MCF image: the effect (or border) id and its parameters as key/value entries,
 * in the order of the effect's default model ({@link KVEffectHelper#getDefaultKVModel}).
 */
@Root(name = "kveffect")
public class Kveffect implements Serializable {

    /** Border effects use the ids 51..57 (KVEffectHelper.BORDER_*). */
    private static final int FIRST_BORDER_ID = KVEffectHelper.BORDER_4_x_9;
    /**
     * Inclusive upper end of the border range that isBorder checks.
     */
    private static final int LAST_BORDER_ID = KVEffectHelper.BORDER_TAPE;

    @Attribute
    private int id;

    /**
     * May be null after construction or deserialization; read it through getEntries.
     */
    @ElementList(entry = "effectKV")
    private List<EffectKeyValue> entries;

    /**
     * Leaves id at 0 and entries null.
     */
    public Kveffect() {
        // for the serializer
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the entries, never null
     */
    public List<EffectKeyValue> getEntries() {
        // The lazily created list is stored, so entries added to the returned list are kept and
        // serialized.
        if (entries == null) {
            entries = new ArrayList<>();
        }
        return entries;
    }

    /**
     * Stores the given list without copying it; null is allowed and becomes an empty list on the
     * next getEntries call.
     */
    public void setEntries(List<EffectKeyValue> entries) {
        this.entries = entries;
    }

    public boolean isBorder() {
        // Both ends count: 51 and 57 are borders, 50 and 58 are not.
        return id >= FIRST_BORDER_ID && id <= LAST_BORDER_ID;
    }

    @Override
    public Kveffect clone() throws CloneNotSupportedException {
        Kveffect k = new Kveffect();
        k.id = id;
        // A null list stays null in the copy; otherwise each entry is cloned, so editing the
        // copy's parameters leaves this effect unchanged.
        if (entries != null) {
            k.entries = new ArrayList<>();
            for (EffectKeyValue e : entries) {
                k.entries.add(e.clone());
            }
        }
        return k;
    }

    /**
     * Default model of one effect parameter: how the editor shows it and its default value.
     *
     * @param <T> the value type
     */
    public abstract static class AbsDefaultModelKV<T> {
        /**
         * Defaults: visible and showValues start true, enabled and useCheckbox start false.
         */
        private String id;
        private String key;
        private String keyLinked;
        private boolean visible = true;
        private boolean enabled;
        private boolean useCheckbox;
        private boolean showValues = true;

        /**
         * Typed default value; the subclasses box their primitive field.
         */
        public abstract T getValue();

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        /**
         * @return the key of another entry this one depends on (e.g. its on/off switch), or null
         */
        public String getKeyLinked() {
            return keyLinked;
        }

        public void setKeyLinked(String keyLinked) {
            this.keyLinked = keyLinked;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isUseCheckbox() {
            return useCheckbox;
        }

        public void setUseCheckbox(boolean useCheckbox) {
            this.useCheckbox = useCheckbox;
        }

        public boolean isShowValues() {
            return showValues;
        }

        public void setShowValues(boolean showValues) {
            this.showValues = showValues;
        }
    }

    /**
     * A float parameter in [min, max] with a snap (neutral) value.
     */
    public static class ModelScalar extends AbsDefaultModelKV<Float> {
        private float min;
        private float max;
        private float value;
        private float snap;

        @Override
        public Float getValue() {
            return value;
        }

        public void setValue(float value) {
            this.value = value;
        }

        public float getMin() {
            return min;
        }

        public void setMin(float min) {
            this.min = min;
        }

        public float getMax() {
            return max;
        }

        public void setMax(float max) {
            this.max = max;
        }

        public float getSnap() {
            return snap;
        }

        public void setSnap(float snap) {
            this.snap = snap;
        }

        /**
         * @return the width of the range (max - min); 0 for a hidden value without range
         */
        public float getTotal() {
            // Example: min -100 and max 100 give 200; min and max both left at 0 give 0.
            return max - min;
        }
    }

    /**
     * An on/off parameter.
     */
    public static class ModelBoolean extends AbsDefaultModelKV<Boolean> {
        /**
         * Starts false until setValue is called.
         */
        private boolean value;

        @Override
        public Boolean getValue() {
            return value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }
    }
}
