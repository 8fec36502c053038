/*
 * Plain mutable holder; its fields are set directly, without checks.
 */
package de.brilaro.jkvc.jdbc;

/**
 * A column of a {@link Table}: its name (lower case), SQL type (java.sql.Types) and 1-based index.
 */
class TableField {
    String name;
    int type;
    int index;
}
