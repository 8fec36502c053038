package de.brilaro.cewe.prints.model;

import de.brilaro.property.DefineEnum;
import de.brilaro.property.DefineInteger;
import de.brilaro.property.Property;

import std.datasource.abstractions.dao.Id;

/**
 * Provides some properties that keep track of last values.
 */
public interface LastUsedSettings {


    /**
     * Keeps the last selected crop mode
     */
    @DefineEnum(value = "CLASSIC")
    Property<PrintAspectRatio> defaultAspectRatio();

    /**
     * Keeps the last selected print orientation
     */
    @DefineEnum(value = "AUTO")
    Property<PrintOrientation> defaultOrientation();

    /**
     * Starting quantity offered for a new print; one copy unless a later selection has replaced
     * it.
     */
    @DefineInteger(value = 1)
    Property<Integer> defaultQuantity();

    /**
     * Article id of the last selection, in the same string form as Print.articleId, numeric or a
     * category name.
     */
    Property<String> defaultArticleId();

    /**
     * Directory the file picker last showed, so it can reopen there.
     */
    Property<Id> filePickerDirectory();

    Property<Id> filePickerOffset();

    Property<String> filePickerSourceId();
}
