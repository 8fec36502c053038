/*
 * Lets the root of a category listing be handled like any other DesignElement, built from its
 * JSON.
 */
package de.brilaro.ds.onlineassets;

import de.brilaro.core.json.JSONObject;

/**
 * The placeholder element standing for the root of a category listing; it carries no design data
 * of its own.
 */
class RootElement extends DesignElement {
    RootElement(JSONObject json) {
        super(json);
    }
}
