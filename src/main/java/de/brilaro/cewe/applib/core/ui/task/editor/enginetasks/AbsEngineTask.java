/*
 * Base for editor tasks that draw on and react to one group of a project document. Callers supply
 * a viewport size, a view matrix, a project and a group id; once all four are present,
 * onInitialized is posted once to the main thread. The bleed, cut and safe rectangles of the
 * current group are cached and rebuilt on invalidate. The group's orientation and the view matrix
 * together convert between model coordinates and window coordinates in both directions, using one
 * shared scratch matrix.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import android.os.Handler;
import android.os.Looper;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IAbsProjectEngineTask;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import org.jetbrains.annotations.NotNull;

import std.datasource.DataSourcePool;

public abstract class AbsEngineTask implements IAbsProjectEngineTask<GroupId> {
  /**
   * Bound to the main looper, so posted callbacks run on the UI thread whatever thread called the
   * setter.
   */
  protected final Handler       mHandler;
  protected IGraphics           mGraphics;
  /**
   * Scratch array of nine values that setViewMatrix fills from the incoming matrix.
   */
  protected final float[]       mTmpMatrixValuesA  = new float[9];
  protected      IMatrix        mViewMatrix;
  protected      int            mViewPortWidth;
  protected      int            mViewPortHeight;
  /**
   * Entries 0, 2 and 5 of the view matrix; the window-to-view converters use only these, so they
   * ignore any rotation or skew in that matrix.
   */
  protected      float          mViewMatrixX;
  protected      float          mViewMatrixY;
  protected      float          mViewMatrixS;
  /**
   * Latches to true once and is not reset by any code shown, so onInitialized is posted at most
   * once per instance.
   */
  private        boolean        mIsInitialized;
  protected CWProject<? extends ProjectDocument> mProject;
  protected GroupId                              mPrjGroupId;
  /**
   * Lazily loaded by getGroup and reset when the project or group id changes.
   */
  private   Group                                mPrjGroup;

  /**
   * The rotation of the current processed group
   */
  private UtilWDYPPM.Orientation mPrjOrientation = UtilWDYPPM.Orientation.DEFAULT;
  /**
   * Null means the rectangle must be recomputed from the document on the next getter call.
   */
  private              RectF mFullRectBleed;
  private              RectF mFullRectCut;
  private              RectF mFullRectSafe;
  private static final float AREA_MINSIZE  = 50f;
  /**
   * Scratch matrix shared by every mapping method; each method sets the rotation it needs before
   * use, so no content carries over between calls.
   */
  private              IMatrix mTmpMatrix;

  public AbsEngineTask(IGraphics g) {
    mGraphics = g;
    mIsInitialized = false;
    mHandler = new Handler(Looper.getMainLooper());
    mTmpMatrix = mGraphics.createMatrix();
  }

  /**
   * A hook which is called once this is fully initialized, i.e. viewport, project, group id and view matrix have been set.
   * It is always posted to the main thread.
   */
  protected void onInitialized() {

  }

  @Override
  public void setViewPort(int width, int height) {


    mViewPortWidth = width;
    mViewPortHeight = height;

    // Called only for its side effect of posting onInitialized once all inputs are present; the
    // result is ignored.
    isInitialized();
  }

  @Override
  public void setProjectGroupId(GroupId groupId) {
    // Uses reference identity, so passing the same GroupId object does nothing.
    if (groupId == mPrjGroupId) {
      return;
    }

    GroupId oldGroupId = mPrjGroupId;
    mPrjGroupId = groupId;
    // The hook runs last, after the bounds for the new id are rebuilt and the selection is
    // cleared, so it sees a consistent state.
    mPrjGroup = null;
    invalidate();
    clearSelection();
    onSetProjectGroupId(oldGroupId, groupId);
  }

  protected void onSetProjectGroupId(GroupId oldGroupId, GroupId newGroupId) {

  }

  @Override
  public void invalidate() {
    invalidateBounds();
  }

  @Override
  public void invalidateBounds() {
    //force re-calculation
    mFullRectBleed = null;
    mFullRectCut = null;
    mFullRectSafe = null;
    // The rectangles are recomputed eagerly once a project is set; a validation failure leaves
    // them null and they are retried lazily on the next getter call.
    if (mProject == null || mPrjGroupId == null) {
      return;
    }
    try {
      getFullRectBleed();
      getFullRectCut();
      getFullRectSafe();
    } catch (ProjectDocument.ValidationException e) {

    }
  }

  @NotNull
  protected Group getGroup() {
    if (mProject == null || mPrjGroupId == null) {
      // Callers must set both project and group id first; this fails fast otherwise.
      throw new NullPointerException();
    }

    if (mPrjGroup == null) {
      mPrjGroup = getData().getGroup(mPrjGroupId);
    }

    return mPrjGroup;
  }

  protected final RectF getFullRectSafe() {
    if (mFullRectSafe == null) {
      // Takes the first plane the filter matches for the SAFE and FULL categories, and uses its
      // inset as the rectangle.
      mFullRectSafe = getData().getGroup(mPrjGroupId).filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.SAFE, PlaneCategory.FULL))
          .get(0).getInset().asRectF();

    }

    return mFullRectSafe;
  }

  protected final RectF getFullRectCut() {
    if (mFullRectCut == null) {
      mFullRectCut = getFullRectCut(mPrjGroupId);
    }

    return mFullRectCut;
  }

  /**
   * Uncached variant that reads the cut rectangle of any group, not just the current one.
   */
  public final RectF getFullRectCut(GroupId groupId) {
    return getData().getGroup(groupId).filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.CUT, PlaneCategory.FULL)).get(0).getInset().asRectF();

  }

  public final RectF getFullRectBleed() {
    if (mFullRectBleed == null) {
      mFullRectBleed = getFullRectBleed(mPrjGroupId);
    }

    return mFullRectBleed;
  }

  public final RectF getFullRectBleed(GroupId groupId) {
    return getData().getGroup(groupId).filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.BLEED, PlaneCategory.FULL)).get(0)
        .getInset().asRectF();
  }


  @Override
  public void setViewMatrix(IMatrix matrix) {
    mViewMatrix = matrix;
    // The values are copied out so the converters need not query the matrix on every point.
    matrix.getValues(mTmpMatrixValuesA);
    mViewMatrixS = mTmpMatrixValuesA[0];
    mViewMatrixX = mTmpMatrixValuesA[2];
    mViewMatrixY = mTmpMatrixValuesA[5];
  }

  @Override
  public void setProject(CWProject project) {
    // The cached group belongs to the previous project, so it is dropped before the new one is
    // used.
    mPrjGroup = null;
    mProject = project;
    isInitialized();
    if (mPrjGroupId != null) {
      setProjectGroupId(mPrjGroupId);
    }
  }

  /**
   * Returns true if all fields are set and this instance can show the first content
   */
  protected final boolean isInitialized() {
    if (mIsInitialized) {
      return true;
    }

    if (mPrjGroupId == null) {
      return false;
    }

    if (mProject == null) {
      return false;
    }

    if (mViewMatrix == null) {
      return false;
    }

    // A viewport smaller than 10 pixels on either side does not count as ready, for example 8 by
    // 600.
    if (mViewPortWidth < 10 || mViewPortHeight < 10) {
      return false;
    }

    mIsInitialized = true;
    // Posted instead of called directly, so the hook runs after the current setter returns, even
    // on the main thread.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        onInitialized();
      }
    });
    return true;
  }

  @Override
  final public GroupId getProjectGroupId() {
    return mPrjGroupId;
  }


  protected final DataSourcePool getVFSPool() {
    return mProject.getDSPool();
  }

  @Override
  final public ProjectDocument getData() {
    return mProject.getModel().get();
  }

  public final CWProject<?> getProject() {
    return mProject;
  }

  protected final float convertWindowXToViewX(float wndX) {
    // Inverts scale and offset: with offset 100, scale 2 and window x 300, the view x is (300 -
    // 100) / 2 = 100.
    return (wndX - mViewMatrixX) / mViewMatrixS;
  }

  protected final float convertWindowYToViewY(float wndY) {
    return (wndY - mViewMatrixY) / mViewMatrixS;
  }

  /**
   * Converts a given window point into view coordinates and consider also the rotation of the selected project group
   *
   * @param wndXY
   */
  protected final void convertRotWindowToView(float[] wndXY) {
    wndXY[0] = convertWindowXToViewX(wndXY[0]);
    wndXY[1] = convertWindowYToViewY(wndXY[1]);
    // Undoes the view matrix first, then rotates back by the negative group rotation around the
    // cut centre, which reverses the steps of getMapPointsToWnd.
    mTmpMatrix.setRotate(-getProjectRotation(), getFullRectCut().centerX(), getFullRectCut().centerY());
    mTmpMatrix.mapPoints(wndXY);
  }


  protected final UtilWDYPPM.Orientation getProjectOrientation() {
    return mPrjOrientation;
  }


  /**
   * Returns true if the current selected group has a rotation
   */
  final public boolean hasProjectRotation() {
    return UtilWDYPPM.Orientation.hasRotation(mPrjOrientation);
  }

  /**
   * Returns the rotation of the current selected group in degrees
   */
  final public int getProjectRotation() {
    return UtilWDYPPM.Orientation.getRotation(mPrjOrientation);
  }


  /**
   * Returns true if width and height of the current selected group are swapped by its orientation
   */
  protected final boolean isProjectWidthHeightSwapped() {
    return UtilWDYPPM.Orientation.isWidthHeightSwapped(mPrjOrientation);
  }

  @Override
  final public void setProjectOrientation(UtilWDYPPM.Orientation orientation) {
    // The hook fires only on a real change, so setting the same orientation again is ignored.
    if (mPrjOrientation != orientation) {
      mPrjOrientation = orientation;
      onProjectOrientationChanged(orientation);
    }
  }

  protected void onProjectOrientationChanged(UtilWDYPPM.Orientation orientation) {
    //the hook for the project orientation changed
  }

  /**
   * Returns the bounds in model coordinates
   */
  public final RectF getBounds(Area ara) {
    // Rotates about the area's own centre; for left 10, top 20, width 100 and height 50, the pivot
    // is (60, 45).
    mTmpMatrix.setRotate(ara.getRotation(), ara.getLeft() + ara.getWidth() / 2f, ara.getTop() + ara.getHeight() / 2f);
    RectF rectF = new RectF(ara.getLeft(), ara.getTop(), ara.getLeft() + ara.getWidth(), ara.getTop() + ara.getHeight());
    mTmpMatrix.mapRect(rectF);

    return rectF;
  }

  /**
   * Return the bounds of the area in window-coordinates
   */
  protected final RectF getBoundsWnd(Area a) {
    RectF rectF = getBounds(a);

    // The model bounds are rotated by the group rotation around the cut centre and only then
    // mapped by the view matrix; getBounds must run first because it also sets mTmpMatrix.
    mTmpMatrix.setRotate(getProjectRotation(), getFullRectCut().centerX(), getFullRectCut().centerY());
    mTmpMatrix.mapRect(rectF);
    mViewMatrix.mapRect(rectF);

    return rectF;
  }

  /**
   * Maps x,y points of model coordinates to viewport coordinates
   *
   * @param xy
   */
  protected final void getMapPointsToWnd(float[] xy) {
    // Same two steps as getBoundsWnd, applied to points: the group rotation first, then the view
    // matrix, writing back into the given array.
    mTmpMatrix.setRotate(getProjectRotation(), getFullRectCut().centerX(), getFullRectCut().centerY());
    mTmpMatrix.mapPoints(xy);
    mViewMatrix.mapPoints(xy);
  }

  protected int getViewportWidth() {
    return mViewPortWidth;
  }

  protected int getViewportHeight() {
    return mViewPortHeight;
  }

  protected final float getAreaMinSize() {
    return AREA_MINSIZE;
  }

  @Override
  public void destroy() {

  }

    @Override
    public boolean needMoreInvalidate(){
        return false;
    }
}
