/*
 * Declares an image area with an image id, a DPI value, filter effects, a scale type, and a float
 * matrix that is read and written through arrays the caller supplies.
 */
package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.filter.FilterSettings;

import java.util.List;

import std.datasource.abstractions.dao.Id;

public interface AreaImage extends AreaBase, ProjectResourceAccess.ResourceHolder {
    float getDPI();

    Id getImage();

    /**
     * @return the image, or none when the area is empty
     */
    default std.Optional<Id> getImageId() {
        Id image = getImage();
        return image == null ? std.Optional.none() : std.Optional.some(image);
    }

    List<FilterSettings> getImageEffects();

    void getImageMatrix(float[] matrix);

    ScaleType getScaleType();

    void setImage(Id image);

    void setImageEffects(List<FilterSettings> filter);

    void setImageMatrix(float[] matrix);

    void setScaleType(ScaleType scaleType);

    public enum ScaleType {
        CROP,
        FIT
    }

}
