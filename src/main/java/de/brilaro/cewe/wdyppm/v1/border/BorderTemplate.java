/*
 * Pairs a border's settings contract with one instance built from its defaults when the template
 * is made. Callers either read that shared instance or take a fresh copy through
 * modifiableSettings, which they can change without touching the template.
 */
package de.brilaro.cewe.wdyppm.v1.border;

import de.brilaro.property.Properties;

/**
 * Predefined settings of a border: the settings contract and an instance with its values.
 */
public class BorderTemplate<S extends BorderSettings> {
    private final Class<S> mSettings;
    private final S mTemplate;

    /**
     * A template with the default values of the contract.
     */
    public BorderTemplate(Class<S> settings) {
        mSettings = settings;
        mTemplate = Properties.create(settings);
    }

    /**
     * The settings contract.
     */
    public Class<S> getSettings() {
        return mSettings;
    }

    /**
     * A new copy of the template's settings, to be changed by the caller.
     */
    public S modifiableSettings() {
        // Copies on every call, so two callers never share one modifiable instance.
        return Properties.createCopy(mTemplate);
    }

    /**
     * The template's own settings instance, shared; callers must not change it.
     */
    public S unmodifiableSettings() {
        return mTemplate;
    }
}
