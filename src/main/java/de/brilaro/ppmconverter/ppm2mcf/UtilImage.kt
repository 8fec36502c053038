/*
 * Writes one image area as area XML to the PrintWriter. printImage skips QR-code-for-video-storage
 * areas and then chooses one of three outputs: an empty image for videos, an image that references
 * a photo id looked up from a hash in the image path, or an empty image when there is no image or
 * no id is found. For photos it also reads passepartout and clipart ids from the overlay filename,
 * and it turns the image matrix into scale and offset values, undoing any rotation first.
 * printEmptyImageArea holds the shared empty output.
 */
package de.brilaro.ppmconverter.ppm2mcf

import com.brilaro.wdg.IGraphics
import com.brilaro.wdg.UtilBitmap

import de.brilaro.cewe.ppm.AreaSubType
import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.resources.designstyle.V2.model.DesignElement
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaDecoration
import de.brilaro.cewe.wdyppm.v1.AreaImage
import de.brilaro.cewe.wdyppm.v1.Markers
import de.brilaro.ppmconverter.PPMConverter
import de.brilaro.ppmconverter.PPMConverterException
import de.brilaro.ppmconverter.util.fitMatrix
import de.brilaro.ppmconverter.util.size
import de.brilaro.ppmconverter.util.rotation
import de.brilaro.ppmconverter.util.scale
import de.brilaro.ppmconverter.util.unscaledTranslationX
import de.brilaro.ppmconverter.util.unscaledTranslationY
import de.brilaro.ppmconverter.util.getImageIMatrix
import de.brilaro.ppmconverter.util.videoProperties
import de.brilaro.wdg.android.AndroidGraphics

import java.io.IOException
import java.io.PrintWriter

import kotlin.math.abs
import kotlin.math.roundToInt

import org.slf4j.LoggerFactory

import std.datasource.VFS

fun PrintWriter.printImage(
    graphics: IGraphics,
    project: CWProject<*>,
    area: Area,
    resizeable: String,
    top: Int,
    left: Int,
    lookupColorMappings: Map<String, Array<DesignElement.ColorMapping>>
) {

    // A missing AreaImage abstraction aborts the export with an Export exception.
    if (!area.hasAbstraction(AreaImage::class.java)) throw PPMConverterException.Export("Area has AreaType Image but no AreaImage Abstraction")
    val areaImage = area.getAbstraction(AreaImage::class.java)

    //QR Code area for a video storage will be ignored!
    val imageArea = areaImage.area
    val subMarker =
        imageArea.markers.get(Markers.Namespace.AREA_SUBTYPE, AreaSubType::class.java)
    // Areas marked with this subtype return without printing anything.
    if (subMarker.has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) return
    val borderDef = getBorderXMLString(area)


    // A video gets the same empty image element as printEmptyImageArea would print, but with a log
    // line.
    if (area.videoProperties != null) { //yeah a video
        LoggerFactory.getLogger(MCFExporter::class.java).info("ignoring video, replacing with empty image")

        val aString = """
                            <area isResizable="$resizeable" rotation="${area.rotation}" zposition="${area.z}" alpha="1" top="${(area.top.roundToInt() - top)}" areatype="imagearea" height="${area.height.roundToInt()}" width="${area.width.roundToInt()}" left="${(area.left.roundToInt() - left)}">
                            ${borderDef}
                              """.trimIndent()
        println(aString)
        println("<image />")
        println("</area>")
    } else if (areaImage.image != null) {
        // The hash is the second-to-last path segment, e.g. with 3 segments it is segment index 1.
        val hash = areaImage.image.getSegment(areaImage.image.segmentCount - 2)
        // cmpPhotoIdProvider must be set before export, because the !! throws otherwise; an
        // unknown hash yields null, which is handled below.
        val cewePhotoId = PPMConverter.cmpPhotoIdProvider!!.getPhotoId(hash)
        if (cewePhotoId == null) {
            LoggerFactory.getLogger(javaClass.simpleName)
                .error("Could not find cmpId of hash: " + hash + " Area will be empty! AreaId : " + areaImage.image.toString())
            printEmptyImageArea(resizeable, area, top, left, borderDef)
        } else {
            // These stay empty unless a matching overlay is found, so the attributes and tags
            // interpolated below then vanish.
            var designElementIdAttribute = ""
            var designElementIdsTag = ""
            var colorMapping = ""
            if (area.hasAbstraction(AreaDecoration::class.java)) {//check if there is a overlay/passepartout
                val decoration =
                    area.getAbstraction(AreaDecoration::class.java)
                if (decoration.overlay != null) {
                    val overlay = decoration.overlay
                    val filename =
                        overlay.lastSegment
                    // Only a filename that splits into exactly three parts on "_" is used, e.g.
                    // "12_a_34.svg" gives passepartout id "12" and clipart id "34".
                    val substr = filename.split("_")
                    if (substr.isNotEmpty()) {
                        if (substr.size == 3) {
                            designElementIdAttribute = " passepartoutDesignElementId=\"" + substr[0] + "\" "
                            designElementIdsTag =
                                """<designElementIDs passepartout="${substr[0]}"/>"""
                            val justClipartPpID = substr[2]
                            // A color mapping is looked up only when the third part names an svg.
                            if (justClipartPpID.contains(".svg")) {
                                colorMapping =
                                    lookupColorMappings.getClipartConfiguration(
                                        justClipartPpID.removeSuffix(".svg"),
                                        area
                                    )
                            }
                        }
                    }
                }
            }

            val matrix = areaImage.getImageIMatrix(graphics)
            // Rotations within 0.0001 of zero are treated as none, which skips the costly
            // dimension lookup.
            if (abs(matrix.rotation) > 0.0001f) { // global rotation != 0
                // Rotating back around the area center removes the matrix rotation before the
                // matrix is fitted to the image's rotated size.
                matrix.postRotate(-matrix.rotation, area.width / 2f, area.height / 2f)
                val rsizeOpt = UtilBitmap.getRotatedDimension(
                    AndroidGraphics.getInstance(),
                    project.getDSPool(),
                    areaImage.id,
                    VFS.getCache(),
                    false
                )
                // A failed dimension lookup is rethrown as an IOException, which ends the export
                // of this area before anything is printed.
                val rsize = rsizeOpt.getOrThrow {
                    return@getOrThrow IOException(it.asException())
                }
                var size = area.size
                matrix.fitMatrix(size, rsize.size);
            }


            // These three values become the scale, left and top attributes of the image element.
            val localScale = matrix.scale
            val localOffsetX = matrix.unscaledTranslationX
            val localOffsetY = matrix.unscaledTranslationY


            // Position and size are rounded and made relative to the top and left offsets, just as
            // in the empty branches.
            val aString = """
                  <area isResizable="$resizeable" rotation="${area.rotation}" zposition="${area.z}" alpha="1" top="${(area.top.roundToInt() - top)}" areatype="imagearea" height="${area.height.roundToInt()}" width="${area.width.roundToInt()}" left="${(area.left.roundToInt() - left)}">
                     $designElementIdsTag
                     $borderDef
                    """.trimIndent()
            println(aString)

            // The image is referenced by photo id through a cewemyfoto URI; the passepartout id
            // goes into the tag, and the color mapping goes in as a child element.
            println(
                """
                         <image safeContainerLocation="persistent" top="$localOffsetY"  filename="cewemyfoto:foto#${cewePhotoId}" scale="$localScale" useABK="1" left="$localOffsetX" $designElementIdAttribute >
                        $colorMapping
                         </image>""".trimIndent()
            )

            println("</area>")
        }
    } else {
        printEmptyImageArea(resizeable, area, top, left, borderDef)
    }

}

/**
 * Prints an area containing only an empty image element, keeping the same position, size and
 * border as a filled one.
 */
private fun PrintWriter.printEmptyImageArea(
    resizeable: String,
    area: Area,
    top: Int,
    left: Int,
    borderDef: String
) {
    val aString = """
                  <area isResizable="$resizeable" rotation="${area.rotation}" zposition="${area.z}" alpha="1" top="${(area.top.roundToInt() - top)}" areatype="imagearea" height="${area.height.roundToInt()}" width="${area.width.roundToInt()}" left="${(area.left.roundToInt() - left)}">
                     $borderDef
                    """.trimIndent()
    println(aString)
    println("<image />")
    println("</area>")
}
