/*
 * Base for the per-area checkers: it keeps the check context, the area and the planes that area
 * touches. Subclasses return their issues from supply, which AreaCheck hands to the collector as a
 * supplier.
 */
package de.brilaro.cewe.project.check.internal;

import de.brilaro.cewe.project.check.CheckContext;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.List;

public abstract class AreaCheckerBase  {
   private CheckContext mContext;
   /**
    * Planes the area collides with, as computed by GroupCheck; every issue a subclass reports
    * carries this list.
    */
   private List<Plane> mAreaPlanes;
   private Area mArea;
   
   public AreaCheckerBase(CheckContext context, List<Plane> planes, Area area){
       mContext = context;
       mAreaPlanes = planes;
       mArea = area;
   }

    public CheckContext getContext() {
        return mContext;
    }

    public List<Plane> getAreaPlanes() {
        return mAreaPlanes;
    }

    public Area getArea() {
        return mArea;
    }

    public abstract List<Issue> supply() throws InterruptedException;
}
