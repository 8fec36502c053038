package de.brilaro.ppmconverter.util

import com.brilaro.wdg.IGraphics
import com.brilaro.wdg.IMatrix

import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaImage
import de.brilaro.cewe.wdyppm.v1.Markers
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo

/**
 * Computed on every access from the current width and height, so it follows later resizes.
 */
val Area.size: FloatArray get() {
    return sizeOf(width, height)
}

/**
 * Midpoint of the bounds, e.g. left 10 and width 20 give x = 20.
 */
val Area.center: FloatArray get() {
    return vectorOf(left + width / 2f, top + height / 2f)
}

/**
 * Returns the image matrix of the AreaImage.
 */
fun AreaImage.getImageIMatrix(graphics : IGraphics): IMatrix = FloatArray(9).also { getImageMatrix(it) }.toIMatrix(graphics)


/**
 * Return associated PropertiesVideo for the given area.
 * Null if none found.
 */
val Area.videoProperties: PropertiesVideo?
    get() {
        // Holds this area's monitor for the whole lookup.
        synchronized(this) {
            if (markers[Markers.Namespace.AREA_SET_META].size >= 1) {
                for (set in markers[Markers.Namespace.AREA_SET_META]) {
                    // For each area-set marker in order, scan every video property of the parent
                    // document; the first one whose areaSetMeta equals the marker is returned.
                    parentDocument.getProperties(PropertiesVideo::class.java).forEach {
                        if (it.areaSetMeta == set) {
                            return it
                        }
                    }
                }
                // No marker matched any video property.
                return null
            }

            return null
        }
    }
