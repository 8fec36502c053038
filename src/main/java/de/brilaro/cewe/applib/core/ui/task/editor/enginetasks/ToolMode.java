/*
 * Describes the active tool's action as a TMType, plus an optional id that only ANY_AREA_INFO
 * sets. All other modes are shared constants with an empty id, while ANY_AREA_INFO builds a fresh
 * instance on each call. Equality looks at the type alone, so modes should be compared with equals
 * or by type, not with ==.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import std.Optional;

/**
 * Defines what the currently active tool is doing
 */
public class ToolMode {
  public enum TMType {
    NONE, SEL_AREA_ROTATE, SEL_AREA_MOVE, SEL_AREA_SCALE_TOPLEFT, SEL_AREA_SCALE_TOP,
    SEL_AREA_SCALE_TOPRIGHT, SEL_AREA_SCALE_LEFT, SEL_AREA_SCALE_RIGHT,
    SEL_AREA_SCALE_BOTTOMLEFT, SEL_AREA_SCALE_BOTTOM,
    SEL_AREA_SCALE_BOTTOMRIGHT, SEL_AREA_INNER_MATRIX, SEL_AREA_CUSTOM, SEL_AREA_SWAP_CONTENT,
    ANY_AREA_INFO, VIEW_CUSTOM, VIEW_VIEW, UNDECIDED;

    /**
     * SEL_AREA_INNER_MATRIX also counts as a scale mode, and rotate, move, custom and swap modes
     * do not.
     */
    public static boolean isAreaScale(TMType m) {
      switch (m) {
        case SEL_AREA_SCALE_TOPLEFT:
        case SEL_AREA_SCALE_TOP:
        case SEL_AREA_SCALE_TOPRIGHT:
        case SEL_AREA_SCALE_LEFT:
        case SEL_AREA_SCALE_RIGHT:
        case SEL_AREA_SCALE_BOTTOMLEFT:
        case SEL_AREA_SCALE_BOTTOM:
        case SEL_AREA_SCALE_BOTTOMRIGHT:
        case SEL_AREA_INNER_MATRIX:
          return true;
        default:
          return false;
      }
    }
  }

  /**
   * Shared instances, one per type except ANY_AREA_INFO, each carrying an empty id.
   */
  public static final ToolMode NONE                         = new ToolMode(TMType.NONE);
  public static final ToolMode SEL_AREA_ROTATE              = new ToolMode(TMType.SEL_AREA_ROTATE);
  public static final ToolMode SEL_AREA_MOVE                = new ToolMode(TMType.SEL_AREA_MOVE);
  public static final ToolMode SEL_AREA_SCALE_TOPLEFT       = new ToolMode(TMType.SEL_AREA_SCALE_TOPLEFT);
  public static final ToolMode SEL_AREA_SCALE_TOP           = new ToolMode(TMType.SEL_AREA_SCALE_TOP);
  public static final ToolMode SEL_AREA_SCALE_TOPRIGHT      = new ToolMode(TMType.SEL_AREA_SCALE_TOPRIGHT);
  public static final ToolMode SEL_AREA_SCALE_LEFT          = new ToolMode(TMType.SEL_AREA_SCALE_LEFT);
  public static final ToolMode SEL_AREA_SCALE_RIGHT         = new ToolMode(TMType.SEL_AREA_SCALE_RIGHT);
  public static final ToolMode SEL_AREA_SCALE_BOTTOMLEFT    = new ToolMode(TMType.SEL_AREA_SCALE_BOTTOMLEFT);
  public static final ToolMode SEL_AREA_SCALE_BOTTOM        = new ToolMode(TMType.SEL_AREA_SCALE_BOTTOM);
  public static final ToolMode SEL_AREA_SCALE_BOTTOMRIGHT   = new ToolMode(TMType.SEL_AREA_SCALE_BOTTOMRIGHT);
  public static final ToolMode SEL_AREA_INNER_MATRIX        = new ToolMode(TMType.SEL_AREA_INNER_MATRIX);
  public static final ToolMode SEL_AREA_CUSTOM              = new ToolMode(TMType.SEL_AREA_CUSTOM);
  public static final ToolMode SEL_AREA_SWAP_CONTENT        = new ToolMode(TMType.SEL_AREA_SWAP_CONTENT);
  public static final ToolMode VIEW_CUSTOM                  = new ToolMode(TMType.VIEW_CUSTOM);
  public static final ToolMode VIEW_VIEW                    = new ToolMode(TMType.VIEW_VIEW);
  public static final ToolMode UNDECIDED                    = new ToolMode(TMType.UNDECIDED);

  /**
   * Each call builds a new instance that carries the id, so == against an earlier result is always
   * false.
   */
  public static ToolMode ANY_AREA_INFO(String id) {
    return new ToolMode(TMType.ANY_AREA_INFO, id);
  }


  public final TMType       type;
  /**
   * Present only for modes built by ANY_AREA_INFO, and empty for all the shared constants.
   */
  public final Optional<String> id;

  private ToolMode(TMType type) {
    this.type = type;
    this.id = Optional.none();
  }

  private ToolMode(TMType type, String id) {
    this.type = type;
    this.id = Optional.some(id);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ToolMode)) { return false; }
    // The id is ignored, so two ANY_AREA_INFO modes with different ids compare equal.
    return type == ((ToolMode) o).type;
  }

  public boolean isAreaScale() {
    return TMType.isAreaScale(type);
  }
}
