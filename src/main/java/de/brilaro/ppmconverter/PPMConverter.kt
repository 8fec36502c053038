/*
 * Sets up one export directory per project and hands it to MCFExporter. Any earlier export for the
 * same id is removed first. The directory and its thumbnails and data subdirectories are then
 * created before writing starts. The data subdirectory is where uploadDrawings writes its PNG
 * files. The three hooks are global settings shared by every export: areaHtmlCallback must be set
 * first because it is dereferenced with !!, while a null cmpUploader only makes uploadDrawings
 * return an empty map.
 */
package de.brilaro.ppmconverter

import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.resources.CWResourcesFactory
import de.brilaro.ppmconverter.ppm2mcf.MCFExporter
import java.io.File

object PPMConverter {

    init {
        println("object PPMConverter init()")
    }

    @JvmStatic
    var cmpUploader: PPMConverterCMPUploader? = null
    @JvmStatic
    var cmpPhotoIdProvider: PPMConverterPhotoIdProvider? = null
    @JvmStatic
    var areaHtmlCallback: AreaHtmlCallback? = null

    const val DATA_FILES_DIR_NAME = "data_mcf-Dateien"
    private const val THUMBNAILS_DIR_NAME = "thumbnails"

    @Throws(PPMConverterException::class)
    @JvmStatic
    fun exportToMCF(
        path: File,
        cwProject: CWProject<*>,
        resources: CWResourcesFactory
    ) {
        val filename = "exportedProject-${cwProject.id}.xmcf"
        val file = File(path, filename)
        // Example: id 42 gives exportedProject-42.xmcf, which is used as a directory; if deletion
        // fails, the export stops before anything is written.
        if (file.exists() && !file.deleteRecursively()) throw PPMConverterException.Export("Could not delete previous exported project with the same id (${cwProject.id})")

        file.assertDir()
        file.resolve(THUMBNAILS_DIR_NAME).assertDir()
        file.resolve(DATA_FILES_DIR_NAME).assertDir()

        MCFExporter(file, cwProject, resources, areaHtmlCallback!!).writeFotobook()
    }

}
