/*
 * Contract for the edit layer of a project editor: selection, marking and edit tools for areas,
 * z-order changes, swapping and removing content, placing new content by filter or by window
 * position, and per-area info overlays. It draws onto a generic graphics target and takes the
 * viewport size. Callers learn of results through OnSetContentListener after content is set, and
 * through ListenerOnDirtyObjects when previews or all objects need redrawing.
 * VirtualDataObjectWithType pairs a data object with its content flavor and the video frame to
 * show.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.bitmap.VideoFrameDTO;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.math.Vec2f;

import std.Optional;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public interface IProjectEditEngine<Gfx, PrjGrpId> extends IAbsProjectEngineTask<PrjGrpId>{

    @Override
    void select(String id);
    void remSelect(String id);
    void hideSelection();
    void showSelection();

    void showEditTools();
    void hideEditTools();
    boolean isEditToolsVisible();

    boolean canChangeZUp();
    boolean canChangeZDown();
    boolean changeZUp();
    boolean changeZDown();
    void swapContent(String aId, String cId);

    void swapAreas(String fromId, String toId);

    void removeContent(String dragIdChoose);

    boolean setContent(Object metaData, ISelectionFilter filter, OnSetContentListener listener);



    void setListenerOnDirtyObjects(ListenerOnDirtyObjects listener);


    void mark(String areaId);


    void remMark(String areaId);


    void setContentSection(ViewDragTargets.DropSection s);


    boolean setContent(Object metaData, Vec2f posWnd, OnSetContentListener listener);


    String createAreaFrom(String metaData, Vec2f posWnd, RunnableOnce onFinishListener);

    String delete();

    RectF getBoundsWnd();

    boolean draw(Gfx gfx);

    String removeContent();

    /**
     * Shows an info (e.g. a low-resolution warning) at the area until removed.
     */
    void addAreaInfo(de.brilaro.cewe.wdyppm.v1.Area area, de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider.IAreaInfo info);

    void remAreaInfo(String areaId);

    void clearAreaInfos();


    /**
     * Redeclared from the parent interface; ViewProjectEngine calls it from onMeasure with every
     * changed size that is not zero.
     */
    @Override
    void setViewPort(int width, int height);


    /**
     * Receives the id of the placed content, if there is one, together with the history action
     * that describes the change.
     */
    public interface OnSetContentListener{
        void onSetContent(Optional<String> contentId, HistoryAction action);
    }

    public interface ListenerOnDirtyObjects {
        /**
         * Called when the preview of the given group has been invalidated.
         */
        void onPreviewInvalidated(GroupId groupId);

        void onDirtyObjectsAll();

        void onRedraw();
    }

    /**
     * Holds a data object, its flavor and a frame position; the fields are assigned only in the
     * constructors.
     */
    class VirtualDataObjectWithType {
        private DTO mVdo;
        private float mFrameToShow;
        private DataFlavor mContentType;

        public VirtualDataObjectWithType(DTO vdo, DataFlavor contentType, float frameToShow) {
            mVdo = vdo;
            mContentType = contentType;
            mFrameToShow = frameToShow;
        }

        /**
         * For video-frame objects the frame position is taken from the fraction of the object's
         * frame index; any other object keeps frame 0.
         */
        public VirtualDataObjectWithType(DTO vdo, DataFlavor contentType) {
            this(vdo, contentType, 0);
            if (VideoFrameDTO.isInstance(vdo)) {
                mFrameToShow = ((float) VideoFrameDTO.extractFrameIndex(vdo).getFraction());
            }
        }

        public DTO getVDO() {
            return mVdo;
        }

        /**
         * Reads the DTId entry of the data object and unwraps it without checking whether it is
         * present.
         */
        public Id getId() {
            return mVdo.get(DTId.class).get();
        }

        public DataFlavor getContentType() {
            return mContentType;
        }

        public float getFrameToShow() {
            return mFrameToShow;
        }
    }
}
