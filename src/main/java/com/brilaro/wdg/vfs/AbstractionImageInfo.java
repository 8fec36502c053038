/*
 * Exposes the ImageInfo that belongs to the implementing object.
 */
package com.brilaro.wdg.vfs;

public interface AbstractionImageInfo {
    com.brilaro.wdg.ImageInfo getImageInfo();
}
