/*
 * Declares the operations for fetching, checking, removing and defaulting downloadable content by
 * name: design styles, layout collections, fonts, designs, backgrounds and cliparts. Results come
 * in three forms. Blocking getters throw DLCManagerException or InterruptedException,
 * Task-returning getters complete later, and removals return a Result carrying a DSErr instead of
 * throwing. Default artifacts are registered through addDefault or setDefaultDependencies and read
 * back with getDefault or getDefaultDependencies. DLCType ties each content kind to a
 * DTDependencies.Type, and DesignStyleMeta describes one design style, including a completeness
 * check made against a manager.
 */
package de.brilaro.cewe.resources.dlp;

import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import std.None;
import std.Result;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Manages entities in DLP
 */
public interface DLCManager {

  void compact();

  /**
   * Blocking lookup: failures arrive as DLCManagerException, and interruption of the waiting
   * thread as InterruptedException, unlike the Task-based getters further down.
   */
  DesignStyleV2 getDesignStyle(String name) throws DLCManagerException, InterruptedException;
  Result<None, DSErr> removeDesignStyle(String name);

  /**
   * Return whether the given design style is stored locally
   */
  boolean isDesignStylePresentLocally(String name) throws InterruptedException;

  /** Get DesignStyleMeta of all currently present designstyles */
  DesignStyleMeta[] getAllLocallyPresentDesignStyles() throws IOException, InterruptedException;

  /**
   * Yields an Id rather than a parsed object, so callers read the collection's content through
   * that Id themselves.
   */
  Id getLayoutCollection(String name) throws DLCManagerException, InterruptedException;
  Result<None, DSErr> removeLayoutCollection(String name);
  boolean isLayoutCollectionPresentLocally(String name);

  boolean isFontPresentLocally(String name);
  Task<None> ensureFont(String name);
  /**
   * Same as the one-argument form but with an explicit backgroundDownload flag; both report
   * completion through the returned Task.
   */
  Task<None> ensureFont(String font, boolean backgroundDownload);
  Result<None, DSErr> removeFont(String name);
  /**
   * Reports failure as a DSErr inside the Result rather than throwing.
   */
  Result<String, DSErr> getFontNameForDownload(String name);

  Task<DesignsProvider.DesignDefinition> getDesign(String designLabel);
  Result<None, DSErr> removeDesign(String designLabel);

  boolean isBackgroundPresentLocally(String name);
  Task<Id> getBackground(String name);
  Result<None, DSErr> removeBackground(String name);

  boolean isClipartPresentLocally(String name);
  Task<Id> getClipart(String name);
  Result<None, DSErr> removeClipart(String name);

  /**
   * Ensures the previews of the given design style are available
   * @param styleName name of the design style
   */
  void ensureDesignStylePreviews(String styleName) throws DLCManagerException, InterruptedException;

  /**
   * Two ways to register defaults: a whole CWDependencies set, or one DLCType with a list of ids.
   */
  void addDefault(DTDependencies.CWDependencies dependencies);
  void addDefault(DLCType type, List<String> ids);
  void setDefaultDependencies(DTDependencies.CWDependencies dependencies);

  /**
   * Returns all artifacts that are defined as default for the given types
   */
  List<String> getDefault(DLCType... types);
  /**
   * Takes the same varargs of DLCType as getDefault, so several kinds can be queried in one call.
   */
  List<String> getAvailable(DLCType... types);

  DTDependencies.CWDependencies getDefaultDependencies();

  /**
   * Each constant is bound to exactly one DTDependencies.Type through its constructor, which lets
   * callers translate between the manager's content kinds and dependency types.
   */
  public enum DLCType {
    DESIGN(DTDependencies.Type.DT_DESIGN)
    , CLIPART(DTDependencies.Type.DT_CLIPART)
    , FONT(DTDependencies.Type.DT_FONT)
    , LAYOUT_COLLECTION(DTDependencies.Type.DT_LAYOUTCOLLECTION)
    , BACKGROUND(DTDependencies.Type.DT_BACKGROUND)
    , DESIGN_STYLE(DTDependencies.Type.DT_DESIGNSTYLE)
    ;

    /**
     * Assigned once per constant by the enum constructor and exposed through getDepType.
     */
    DTDependencies.Type depType;

    DLCType(DTDependencies.Type depType) {
      this.depType = depType;
    }

    public DTDependencies.Type getDepType() {
      return depType;
    }
  }

  /**
   * An exception that is thrown by the DLC manager in case of specific errors.
   */
  class DLCManagerException extends Exception{

    /**
     * The four constructors pass their arguments straight to the matching Exception constructors.
     */
    public DLCManagerException() {
    }

    public DLCManagerException(String message) {
      super(message);
    }

    public DLCManagerException(String message, Throwable cause) {
      super(message, cause);
    }

    public DLCManagerException(Throwable cause) {
      super(cause);
    }
  }

  /** Meta information about a designstyle */
  public interface DesignStyleMeta {

    public String getName();
    /**
     * May return null, so callers must check before using the color.
     */
    @Nullable
    public String getColor();
    public String getDescription();
    public String[] getCliparts();
    public String[] getBackgrounds();
    public String[] getFonts();
    public String[] getPassepartouts();
    public long getScore();
    public String getDesignElementId();
    public boolean isVisible();
    public List<Integer> getSupportedArticles();
    public DTDependencies.CWDependencies getDependencies();

    /**
     * Return the layoutcollections for the given orientation based on meta information
     */
    public String[] getLayoutCollections(OrientationEnum orientation);

    /**
     * Set the stylePreviews on this instance
     */
    public void setStylePreviews(Map<DataSourceOnlineAssetsTransaction.PreviewOrientation, List<Id>> previews);

    /**
     * Read side of setStylePreviews: preview Ids grouped by PreviewOrientation.
     */
    public Map<DataSourceOnlineAssetsTransaction.PreviewOrientation, List<Id>> getStylePreviews();

    /**
     * Writes self to the given stream
     */
    public void write(OutputStream os) throws IOException;

    /**
     * The manager to check against is passed in rather than held by the meta object.
     */
    public boolean isCompletelyDownloadedWithDependencies(DLCManager manager);
  }

}
