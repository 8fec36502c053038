/*
 * Maps area types to MCF area names and creates export directories.
 */
@file:JvmName("PPMConverterKt")

package de.brilaro.ppmconverter

import de.brilaro.cewe.wdyppm.v1.AreaType
import java.io.File

/**
 * Drawings map to imagearea because they are exported as rendered bitmaps; other types give an
 * empty string.
 */
fun AreaType.convertToMCFType(): String {
    return when (this) {
        AreaType.Image -> "imagearea"
        AreaType.Html -> "textarea"
        AreaType.SVG -> "clipartarea"
        AreaType.Drawing -> "imagearea"
        else -> ""
    }
}

/**
 * Creates only the last path element; an existing path is left untouched.
 */
internal fun File.assertDir() {
    if (!exists()) {
        if (!mkdir()) throw PPMConverterException.Export("Could not create directory ($this)")
    }
}
