/*
 * Adapts an image area to the render model in one of two modes. Built from an AreaImage, it reads
 * file, image matrix, effects, decoration, border and emptiness from that image. Built from a bare
 * Area with a custom Id and matrix (createCustom or the three-argument constructor), mAreaImage is
 * null and the custom values take the place of the image's own. The file, matrix, effects and
 * emptiness getters check the custom fields or mAreaImage to choose their source.
 */
package de.brilaro.cewe.ppm;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.cewe.render.model.RImage;
import de.brilaro.cewe.render.model.RType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

import java.util.List;

import std.datasource.abstractions.dao.Id;

public class PPMRImage extends PPMRObject implements RImage
{
    /**
     * Null when the object was built from a bare Area.
     */
    private final AreaImage mAreaImage;


    /**
     * Set only for custom images; when non-null, customURI and customMatrix take precedence over
     * the AreaImage's file and matrix.
     */
    private Id customURI;
    private float[] customMatrix;


    /**
     * Diese Image-Konstruktion hat benutzerdefinierte Datei-URI und benutzerdefinierte Innere-Matrix.
     * Weder das ursprüngliche image, noch die ursprüngliche Innere-Matrix hat hier Gewicht.
     *
     * @param customFile
     * @param innerMatrix
     */
    public PPMRImage(Area area, Id customFile, float[] innerMatrix)
    {
        // Delegating to the Area constructor leaves mAreaImage null, so the custom file and matrix
        // are the only image data.
        this(area);
        customURI = customFile;
        customMatrix = innerMatrix;
    }

    public PPMRImage(AreaImage areaImage)
    {
        super(areaImage.getArea());

        mAreaImage = areaImage;
    }

    public PPMRImage(Area area)
    {
        super(area);

        mAreaImage = null;
    }

    public static PPMRImage createFromImage(AreaImage areaImage)
    {
        return new PPMRImage(areaImage);
    }

    public static PPMRImage createCustom(Area area, Id uri, float[] matrix)
    {
        PPMRImage img = new PPMRImage(area);
        img.customMatrix = matrix;
        img.customURI = uri;

        return img;
    }

    @Override
    public void getInnerImageMatrix(float[] m)
    {
        if (customMatrix != null)
        {
            // Copies exactly 9 floats, so both customMatrix and m must hold at least 9 elements.
            System.arraycopy(customMatrix, 0, m, 0, 9);
        }
        else
        {
            mAreaImage.getImageMatrix(m);
        }
    }

    @Override
    public Id getFile()
    {
        if (customURI != null)
        {
            return customURI;
        }
        return mAreaImage.getImage();
    }

    @Override
    public AreaDecoration getDecoration()
    {
        return mAreaImage != null ? mAreaImage.getArea().getAbstraction(AreaDecoration.class) : null;
    }

    @Override
    public List<FilterSettings> getEffects()
    {
        // A custom image reports no effects, and null rather than an empty list is returned when
        // the AreaImage has none.
        if (customURI != null
                || mAreaImage.getImageEffects() == null)
        {
            return null;
        }

        return mAreaImage.getImageEffects();
    }

    @Override
    public RType getType()
    {
        return RType.Image;
    }

    @Override
    public String getId()
    {
        return getArea().getId();
    }

    @Override
    public boolean isEmpty()
    {
        if (mAreaImage == null)
        {
            // Custom images are never empty
            return false;
        }
        return mAreaImage.isEmpty();
    }

    @Override
    public BorderSettings getBorderSettings()
    {
        // Null unless there is an AreaImage whose area exists and carries an AreaBorder
        // abstraction; in that case the border's settings are returned.
        return mAreaImage != null
                && mAreaImage.getArea() != null && mAreaImage.getArea().hasAbstraction(AreaBorder.class) ? mAreaImage.getArea().getAbstraction(AreaBorder.class).getBorderSettings()
                : null;
    }


    @Override
    public boolean isFixedBorder()
    {
        // The border counts as fixed unless the area sits in subgroup USER_3 and has an
        // AreaBorder; only then does the marker helper decide.
        if (getArea().getParentSubGroup().getId() != SubGroupId.USER_3)
        {
            return true;
        }
        if (!getArea().hasAbstraction(AreaBorder.class))
        {
            return true;
        }
        return getArea().getMarkerHelper().isFixedBorder();
    }
}
