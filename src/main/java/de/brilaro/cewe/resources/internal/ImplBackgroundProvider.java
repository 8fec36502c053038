/*
 * Serves multi-colour backgrounds and default editor background ids from a SQL database, pairing
 * each row with an Id that points into the given backgrounds data source under the 'backgrounds'
 * segment. The constructor prepares three statements once on the passed connection, and every call
 * reuses them. That is why each query method is synchronized: the statements hold their bound
 * parameters and open result sets as shared state. The constructor also makes sure a
 * 'cewe-production-backgrounds' folder exists below the base directory. SQL failures are logged
 * and turn into null, or into an empty or partly filled list, rather than being thrown.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.resources.BackgroundProvider;
import de.brilaro.cewe.resources.CWColor;
import de.brilaro.cewe.resources.ProductionBackgroundType;
import de.brilaro.core.io.UtilFile;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

public class ImplBackgroundProvider implements BackgroundProvider {
  /**
   * Prepared once in the constructor and shared by all calls; the synchronized methods keep two
   * threads from binding or reading the same statement at once.
   */
  private PreparedStatement psColor, psColorId, psBg;
  private DataSource vfsBackgrounds;

  public ImplBackgroundProvider(File baseDir, Connection connection, DataSource vfsBackgrounds) throws SQLException {
    psColor = connection.prepareStatement("SELECT * FROM colors");
    psColorId = connection.prepareCall("SELECT * FROM colors WHERE id = ?");
    psBg = connection.prepareStatement("SELECT id FROM production_backgrounds WHERE type = ?");

    File parentFile = new File(baseDir, "cewe-production-backgrounds");
    // Construction fails with IllegalStateException when UtilFile.mkDirs reports that the folder
    // could not be made.
    if (!UtilFile.mkDirs(parentFile)) {
      throw new IllegalStateException("not able to access folder " + parentFile);
    }
    this.vfsBackgrounds = vfsBackgrounds;
  }

  @Override
  public synchronized CWColor getMultiColorBackground(String id) {
    try {

      // The id is bound as a string although the id column is read back as an int; only the first
      // matching row is used.
      psColorId.setString(1, id);
      ResultSet rs = psColorId.executeQuery();
      try {
        if (rs.next()) {
          CWColor color = new CWColor();
          color.setId(rs.getInt("id"));
          color.setOrder(rs.getInt("orderColor"));
          color.setValue(rs.getString("value"));

          // The Id is built from the caller's id string rather than from the id column read above.
          color.setVdo(Id.create(vfsBackgrounds.getId(), "backgrounds", id));

          // If no Id could be made, the colour is dropped and the caller gets null just as for an
          // unknown id.
          if (color.getVdo() == null) {
            LoggerFactory.getLogger(getClass()).error("failed to get file for background-id: " + id);
            return null;
          }
          return color;
        }
      } finally {
        if (rs != null) {
          rs.close();
        }
      }
    } catch (SQLException e) {
      LoggerFactory.getLogger(getClass()).warn("failed to get mc background for id: " + id, e);
    }
    // Reached when no row matches or a SQL error was logged.
    return null;
  }

  @Override
  public synchronized List<CWColor> getMultiColorBackgrounds() {
    List<CWColor> list = new ArrayList<>();
    try {

      ResultSet rs = psColor.executeQuery();
      try {
        while (rs.next()) {
          int id = rs.getInt("id");

          CWColor color = new CWColor();
          color.setId(id);
          color.setOrder(rs.getInt("orderColor"));
          color.setValue(rs.getString("value"));

          // The numeric id is rendered in decimal, e.g. row id 7 gives the segment '7' under
          // 'backgrounds'.
          color.setVdo(Id.create(vfsBackgrounds.getId(),"backgrounds", Integer.toString(id)));

          list.add(color);
        }
      } finally {
        if (rs != null) {
          rs.close();
        }
      }
    } catch (SQLException e) {
      LoggerFactory.getLogger(getClass()).warn("failed to get mc backgrounds", e);
    }
    return list;
  }

  @Override
  public synchronized List<Id> getDefaultEditorBackgrounds() {
    List<Id> list = new ArrayList<>();
    try {

      // Default editor backgrounds are the production backgrounds whose type equals the id of
      // ProductionBackgroundType.Unkown.
      psBg.setInt(1, ProductionBackgroundType.Unkown.getId());
      ResultSet rs = psBg.executeQuery();
      try {
        while (rs.next()) {
          int id = rs.getInt("id");

          list.add(Id.create(vfsBackgrounds.getId(),"backgrounds",Integer.toString(id)));

        }
      } finally {
        if (rs != null) {
          rs.close();
        }
      }
    } catch (SQLException e) {
      LoggerFactory.getLogger(getClass()).warn("failed to get backgrounds", e);
    }
    return list;
  }
}
