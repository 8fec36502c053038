/*
 * Resolves a field name to its column number in a ColumnIndex and keeps that number.
 */
package com.brilaro.wiz.relational.magedb;

import org.slf4j.LoggerFactory;

class Field {
    private final int id;

    Field(int id) {
        this.id = id;
    }

    public static Field create(ColumnIndex colidx, String fieldname) {
        int fieldID = colidx.get(fieldname);
        // An undeclared name is only logged; the Field is still built, with id -1.
        if (fieldID == -1) {
            LoggerFactory.getLogger(Field.class).warn("the fieldname '{}' is undeclared", fieldname);
        }

        return new Field(fieldID);
    }

    public int getId() {
        return id;
    }
}
