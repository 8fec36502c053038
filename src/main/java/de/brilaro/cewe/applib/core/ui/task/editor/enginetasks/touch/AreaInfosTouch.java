/*
 * Keeps a list of areas that carry an info icon and hit-tests a touch point against a small square
 * icon rect centred in each area. Callers fill the list with add and empty it with clear, and
 * getHit also drops entries whose area id is no longer in the project data. Every list access is
 * synchronized on mInfos, so add, clear and getHit do not interleave. A hit test converts view
 * coordinates into the area's object coordinates through mPte, then checks them with
 * containsToolAreaInfo.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.Iterator;
import java.util.LinkedList;

import std.Optional;

class AreaInfosTouch {
    private final LinkedList<IcoInfo> mInfos = new LinkedList<>();
    private final RectF mTmpRectF = new RectF();
    private final PTE_Cewe mPte;

    public AreaInfosTouch(PTE_Cewe pte) {
        this.mPte = pte;
    }

    /**
     * Returns the id of the first entry, in insertion order, whose icon rect contains the point.
     * Only entries with drawAlways set are tested, and when a group is given, only areas whose
     * parent group matches. Returns none when nothing is hit or the list is empty.
     */
    Optional<String> getHit(float x, float y, GroupId checkOnlyThisGroupIfNotNull) {
        synchronized (mInfos) {
            Iterator<IcoInfo> it = mInfos.iterator();
            while (it.hasNext()) {
                IcoInfo ico = it.next();
                if (!ico.drawAlways) {
                    continue;
                }
                // remove invalid areas
                if (!mPte.getData().hasArea(ico.area.getId())) {
                    // Removing through the iterator lets stale entries be dropped while the loop
                    // is still running.
                    it.remove();
                    continue;
                }

                if (checkOnlyThisGroupIfNotNull != null) {
                    if (ico.area.getParentGroup().getId() != checkOnlyThisGroupIfNotNull) {
                        // Entries in other groups are skipped but stay in the list.
                        continue;
                    }
                }

                float objX = x;
                float objY = y;
                float[] tmpObjCoords = mPte.convertViewToObj(ico.area, objX, objY);
                objX = tmpObjCoords[0];
                objY = tmpObjCoords[1];

                // With Float.MAX_VALUE as the limit, any hit returns a smaller value, so the
                // result below MAX_VALUE only signals a hit and the distance itself is not used.
                float dist = containsToolAreaInfo(ico.area, objX, objY, Float.MAX_VALUE);
                if (dist < Float.MAX_VALUE) {
                    return Optional.some(ico.area.getId());
                }
            }
            return Optional.none();
        }
    }


    /**
     * Returns mPte.getDistance for the point when it lies inside the icon rect and that distance
     * is below maxDistance, otherwise maxDistance. The half-size is (mToolRadius +
     * mToolRadiusHitPadding) / view scale, so the icon keeps a constant size on screen. Example:
     * radius 20, padding 10, scale 2 gives half-size 15; for a 200x100 area the rect becomes left
     * 85, top 35, right 115, bottom 65.
     */
    float containsToolAreaInfo(Area area, float xObj, float yObj, float maxDistance) {

        // icon hit rect, centered in the area and normalized by the view scale
        final float icowidth =mPte.mToolRadius/mPte.getViewScale();
        final float icopadding =mPte.mToolRadiusHitPadding/mPte.getViewScale();

        final float areaWidth = area.getWidth();
        final float areaHeight = area.getHeight();


        mTmpRectF.set(-icowidth-icopadding, -icowidth-icopadding, icowidth+icopadding, icowidth+icopadding);
        // The rect is first built symmetric around the origin. The first offsetTo then sets the
        // left edge while keeping top, and the next one sets top while keeping left, which centres
        // the rect in the area.
        mTmpRectF.offsetTo(areaWidth/2-mTmpRectF.width()/2,mTmpRectF.top);
        mTmpRectF.offsetTo(mTmpRectF.left,areaHeight/2-mTmpRectF.height()/2);

        if (mTmpRectF.contains(xObj, yObj)) {
            float lDistTmp = mPte.getDistance(mTmpRectF, xObj, yObj);
            if (lDistTmp < maxDistance) {

                return lDistTmp;
            }
        }

        return maxDistance;
    }

    /**
     * Stores only the area and its always-visible flag. Adding the same area twice creates two
     * entries.
     */
    void add(Area area, IAreaInfoProvider.IAreaInfo ico) {
        synchronized (mInfos) {
            mInfos.add(new IcoInfo(area, ico.isAlwaysVisible()));
        }
    }

    void clear() {
        synchronized (mInfos) {
            mInfos.clear();
        }
    }

    private class IcoInfo {
        final Area area;
        final boolean drawAlways;


        IcoInfo(Area area, boolean drawAlways) {
            this.area = area;
            this.drawAlways = drawAlways;

        }
    }
}
