/*
 * Keeps a description of one database table. create first makes sure the table exists: it has an
 * id VARCHAR(512) primary key, rowsize and rowlastaccess columns, and an index on rowlastaccess.
 * It then reads the column list from result-set metadata. Column names are kept both in a map and
 * in a list in column order. addColumn maps a field type to an SQL type and issues ALTER TABLE for
 * that column. A later call to create picks up the added columns.
 */
package de.brilaro.jkvc.jdbc;

import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.jkvc.Field;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * The Table describes a database table and its columns, keyed by lowercase column name. The table is created on
 * demand if it does not exist yet.
 */
class Table {
   /**
    * fields and fieldList hold the same TableField objects; the list keeps JDBC column order.
    */
   String name;
   Map<String, TableField> fields = new HashMap<>();
   ArrayList<TableField> fieldList = new ArrayList<>();

   private Table() {
   }

   static Table create(Connection con, String name) throws SQLException {
      // getTables returns table names from every schema in INFORMATION_SCHEMA, all lowercased, so
      // the match ignores case and ignores the schema.
      if (!Table.getTables(con).contains(name.toLowerCase(Locale.US))) {
         String sql = "CREATE TABLE " + name + " (id VARCHAR(512), rowsize BIGINT, rowlastaccess BIGINT,  PRIMARY KEY (id))";
         con.createStatement().execute(sql);
         LoggerFactory.getLogger(Table.class).info(sql);

         // The index name is built from the table name, e.g. "testtable2" gives
         // idx_testtable2_rowlastaccess.
         sql = "CREATE INDEX idx_" + name + "_rowlastaccess ON " + name + "(rowlastaccess)";
         LoggerFactory.getLogger(Table.class).info(sql);
         con.createStatement().execute(sql);
      }

      Table t = new Table();
      t.name = name;
      // LIMIT 0 returns no rows but still carries full column metadata, including columns that
      // addColumn added.
      ResultSet rs = con.createStatement().executeQuery("SELECT * FROM " + name + " LIMIT 0");
      try {
         ResultSetMetaData meta = rs.getMetaData();
         for (int column = 1; column <= meta.getColumnCount(); column++) {
            String colName = meta.getColumnName(column).toLowerCase(Locale.US);
            int colType = meta.getColumnType(column);

            TableField tf = new TableField();
            tf.name = colName;
            tf.type = colType;
            // JDBC column numbers start at 1, so index can be passed straight to ResultSet
            // getters.
            tf.index = column;

            t.fields.put(colName, tf);
            t.fieldList.add(tf);
         }
      } finally {
         rs.close();
      }
      return t;
   }

   static List<String> getTables(Connection con) throws SQLException {
      ArrayList<String> tbls = new ArrayList<>();
      ResultSet rs = con.createStatement().executeQuery("SELECT * FROM  INFORMATION_SCHEMA.TABLES");
      try {
         while (rs.next()) {
            tbls.add(rs.getString("table_name").toLowerCase(Locale.US));
         }
      } finally {
         rs.close();
      }
      return tbls;
   }

   static void addColumn(Connection connection, String tableName, Field field) throws SQLException {
      // BYTEBUFFER, OBJECT and STREAM keep this BLOB default; any other type not listed throws
      // NotYetImplementedException.
      String type = "BLOB";
      switch (field.getType()) {
         case BOOL:
            type = "BOOLEAN";
            break;
         case BYTEBUFFER:
            break;
         case DOUBLE:
            type = "DOUBLE";
            break;
         case LONG:
            type = "BIGINT";
            break;
         case OBJECT:
            break;
         case STREAM:
            break;
         case STRING:
            type = "VARCHAR(1024)";
            break;
         default:
            throw new NotYetImplementedException();
      }

      String sql = "ALTER TABLE " + tableName + " ADD " + columnName(field.getName()) + " " + type;
      LoggerFactory.getLogger(Table.class).info(sql + " <- " + Thread.currentThread());
      connection.createStatement().execute(sql);
   }

   private static String columnName(String name) throws SQLException {
      // Only a letter or underscore may come first, and only letters, digits or underscores may
      // follow. So "size_2" passes, while "2size", "my-col" and the empty string throw
      // SQLException. Character.isLetter also accepts non-ASCII letters.
      if (name == null || name.isEmpty() || (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '_')) {
         throw new SQLException("invalid column name: " + name);
      }
      for (int i = 1; i < name.length(); i++) {
         char c = name.charAt(i);
         if (!Character.isLetterOrDigit(c) && c != '_') {
            throw new SQLException("invalid column name: " + name);
         }
      }
      return name;
   }

}
