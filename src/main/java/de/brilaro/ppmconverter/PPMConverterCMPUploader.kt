/*
 * Uploads an image file and returns a partial upload record, or null.
 */
package de.brilaro.ppmconverter

import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload
import java.io.File

interface PPMConverterCMPUploader {
    fun upload(image: File): CMPPartialUpload?
}
