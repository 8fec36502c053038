/*
 * Presents a project group to the renderer as an RGroup: getChildren converts each sorted area
 * with WDYPPM2Render.convert, and emptiness, position and size are all derived from those
 * children. Nothing is cached, so every getter converts all areas again and reflects the current
 * group.
 */
package de.brilaro.cewe.ppm;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.model.RGroup;
import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.render.model.RType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * Render-model adapter around a project group: its children are the converted areas in paint
 * order, its bounds the union of the children's bounds.
 */
public class PPMRGroup implements RGroup
{
    private final CWProject<?> mProject;
    private final Group mGroup;

    public PPMRGroup(CWProject<?> project, Group group)
    {
        mProject = project;
        mGroup = group;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<RObject> getChildren()
    {
        List<RObject> res = new ArrayList<>();
        for (Area a : mGroup.getSortedAreas())
        {
            RObject o = WDYPPM2Render.convert((CWProject) mProject, a);
            // Areas the converter returns null for are left out, so they affect neither emptiness
            // nor bounds.
            if (o != null)
            {
                res.add(o);
            }
        }
        return res;
    }

    @Override
    public RType getType()
    {
        return RType.Group;
    }

    @Override
    public String getId()
    {
        return String.valueOf(mGroup.getId());
    }

    @Override
    public boolean isEmpty()
    {
        // A group without children, or whose children are all empty, counts as empty.
        for (RObject o : getChildren())
        {
            if (!o.isEmpty())
            {
                return false;
            }
        }
        return true;
    }

    private float[] bounds()
    {
        List<RObject> children = getChildren();
        if (children.isEmpty())
        {
            return new float[]{0, 0, 0, 0};
        }
        // Maxima start at -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive float.
        // Example: children at (0,0) sized 10x10 and at (5,20) sized 10x5 give l 0, t 0, r 15, b
        // 25, so width 15 and height 25; child rotation is not taken into account.
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
        for (RObject o : children)
        {
            l = Math.min(l, o.getLeft());
            t = Math.min(t, o.getTop());
            r = Math.max(r, o.getLeft() + o.getWidth());
            b = Math.max(b, o.getTop() + o.getHeight());
        }
        return new float[]{l, t, r, b};
    }

    @Override
    public float getLeft()
    {
        return bounds()[0];
    }

    @Override
    public float getTop()
    {
        return bounds()[1];
    }

    @Override
    public float getWidth()
    {
        float[] b = bounds();
        return b[2] - b[0];
    }

    @Override
    public float getHeight()
    {
        float[] b = bounds();
        return b[3] - b[1];
    }

    @Override
    public float getRotation()
    {
        return 0;
    }

    @Override
    public boolean isFixedAutoRotation()
    {
        return true;
    }
}
