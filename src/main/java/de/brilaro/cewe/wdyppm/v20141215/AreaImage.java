package de.brilaro.cewe.wdyppm.v20141215;

import java.util.List;

import std.datasource.abstractions.dao.Id;

public interface AreaImage extends AreaBase {
    /**
     * Returns whether the image has a low resolution.
     *
     * @return
     */
    Boolean isImageLowResolution();

    /**
     * Returns whether the image has a medium resolution.
     *
     * @return
     */
    Boolean isImageMedResolution();

    float getDPI();

    Id getImage();

    void setImage(Id image);

    /**
     * Fills the caller's array rather than returning a new one.
     */
    void getImageMatrix(float matrix[]);

    void setImageMatrix(float[] matrix);

    List<Properties> getImageEffects();

    void setImageEffects(List<Properties> effects);
}
