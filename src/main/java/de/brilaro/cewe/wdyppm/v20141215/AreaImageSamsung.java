package de.brilaro.cewe.wdyppm.v20141215;

import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * Only the ImageSamsung area type grants this abstraction, and it also grants AreaImage.
 */
public interface AreaImageSamsung extends AreaImage {
    Id getOriginalImage();

    void setOriginalImage(Id image);

    Id getRenderedImage();

    void setRenderedImage(Id image);

    Id getSammImage();

    void setSammImage(Id image);

    List<Properties> getImageEffects();

    void setImageEffects(List<Properties> effects);

    /**
     * @param matrix the matrix to fill
     */
    void getImageMatrix(float[] matrix);

    /**
     * Sets the given matrix.
     * @param matrix
     */
    void setImageMatrix(float[] matrix);
}
