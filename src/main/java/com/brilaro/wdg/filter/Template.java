/*
 * Pairs a preset id with a settings object; filters return lists of these, built either by
 * create(Class) for a single default or by the builder for several presets of possibly different
 * contracts.
 */
package com.brilaro.wdg.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.brilaro.property.Properties;

/**
 * A named preset of a filter's settings.
 */
public final class Template<S extends FilterSettings> {
    private final String mId;
    private final S mSettings;

    private Template(String id, S settings) {
        mId = id;
        mSettings = settings;
    }

    public String getId() {
        return mId;
    }

    /**
     * The preset itself; change {@link #modifiableSettings()} instead.
     */
    public S getSettings() {
        return mSettings;
    }

    /**
     * A copy of the preset to change.
     */
    public S modifiableSettings() {
        return Properties.createCopy(mSettings);
    }

    /**
     * The single preset "default" with the defaults of the settings contract.
     */
    public static <S extends FilterSettings> List<Template<S>> create(Class<S> settings) {
        return Collections.singletonList(new Template<>("default", Properties.create(settings)));
    }

    public static TemplateBuilder create() {
        return new TemplateBuilder();
    }

    /**
     * Collects presets, each with the defaults of its own settings contract.
     */
    public static final class TemplateBuilder {
        private final List<Template<?>> mTemplates = new ArrayList<>();

        private TemplateBuilder() {
        }

        /**
         * Each added contract is instantiated with its defaults at once, in call order.
         */
        public TemplateBuilder add(String id, Class<? extends FilterSettings> settings) {
            mTemplates.add(new Template<>(id, Properties.create(settings)));
            return this;
        }

        /**
         * The unchecked casts succeed only because generics are erased; the caller must pick an S
         * matching every added contract, or a ClassCastException surfaces later where the settings
         * are used. The list is a read-only snapshot, so the builder may be reused.
         */
        @SuppressWarnings("unchecked")
        public <S extends FilterSettings> List<Template<S>> build() {
            List<Template<S>> res = new ArrayList<>();
            for (Template<?> t : mTemplates) {
                res.add((Template<S>) t);
            }
            return Collections.unmodifiableList(res);
        }
    }

    @Override
    public String toString() {
        return "Template{" + mId + "}";
    }
}
