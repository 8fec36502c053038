/*
 * Defines what each border kind provides: an id, a version, and templates typed to its own
 * settings contract, so callers get settings of the matching type.
 */
package de.brilaro.cewe.wdyppm.v1.border;

import java.util.List;

/**
 * A kind of border. Implementations have a public no-argument constructor (see
 * {@link BorderFactory}).
 */
public interface Border<S extends BorderSettings> {
    /**
     * The id, stored with the area's border settings.
     */
    String getId();

    int getVersion();

    /**
     * The predefined settings of this border; the first one is the default.
     */
    List<BorderTemplate<? extends S>> getTemplates();
}
