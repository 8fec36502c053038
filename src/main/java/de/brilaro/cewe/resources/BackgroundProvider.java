/*
 * Read access to stored backgrounds: one multicolor background by string id, all multicolor
 * backgrounds, and the ids of the default editor backgrounds.
 */
package de.brilaro.cewe.resources;

import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * The backgrounds of the resource database: the multicolor backgrounds and the editor's default
 * backgrounds.
 */
public interface BackgroundProvider {
    CWColor getMultiColorBackground(String id);

    List<CWColor> getMultiColorBackgrounds();

    List<Id> getDefaultEditorBackgrounds();
}
