/*
 * Declares the property model of a single print: its image resource, article, crop mode,
 * orientation, placement matrix, quantity and id. Most of its properties carry the PrintArticle
 * postcondition, which fails while articleId is empty.
 */
package de.brilaro.cewe.prints.model;

import de.brilaro.cewe.prints.model.constraint.PrintArticle;
import de.brilaro.property.DefineEnum;
import de.brilaro.property.DefineInteger;
import de.brilaro.property.Documentation;
import de.brilaro.property.Postcondition;
import de.brilaro.property.Property;

import std.ArrayFloat;
import std.datasource.abstractions.dao.Id;

/**
 * A representation of a print amongst references to the selected image and print layout.
 * <p>
 * The matrix uses units of 1/10 mm.
 */
public interface Print {


    @DefineInteger(value = 1)
    @Documentation("Each print can not only get ordered one time at once but also multiple times.")
    Property<Integer> quantity();


    @DefineEnum(value = "AUTO")
    @Postcondition(PrintArticle.class)
    Property<PrintOrientation> orientation();

    @Documentation("Each print entry can refer to a unique id. It should be used, when you need " +
            "to address a specific item in a list where the order may change.")
    Property<Long> id();

    /**
     * Stores the 3x3 placement transform as nine floats, which UtilPrint copies to and from an
     * IMatrix in 1/10 mm units.
     */
    @Postcondition(PrintArticle.class)
    Property<ArrayFloat> matrix();

    @Postcondition(PrintArticle.class)
    Property<Id> resource();

    /**
     * With ORIGINAL, getPrintSize stretches one side of the print by the image ratio, clamped to
     * 1..16/9.
     */
    @DefineEnum(value = "CLASSIC")
    @Postcondition(PrintArticle.class)
    Property<PrintAspectRatio> aspectRatio();

    @Postcondition(PrintArticle.class)
    Property<String> articleId();
}
