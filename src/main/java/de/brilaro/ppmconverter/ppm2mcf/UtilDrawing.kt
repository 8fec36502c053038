/*
 * Turns drawing areas into uploaded PNG images and writes MCF image areas for them. uploadDrawings
 * renders each drawing area that has an AreaDrawing onto a bitmap and saves it in the data
 * subdirectory under folderPath. That subdirectory must already exist. The file is then passed to
 * PPMConverter.cmpUploader, and the result is a map from area id to upload record. printDrawing
 * takes one of those records and emits an imagearea element that refers to the uploaded photo by
 * id, scaled to the area's width.
 */
package de.brilaro.ppmconverter.ppm2mcf

import com.brilaro.wdg.IGraphics
import de.brilaro.cewe.book.ProjectDocumentBook
import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload
import de.brilaro.cewe.ppm.WDYPPM2Render
import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.render.model.RDrawing
import de.brilaro.cewe.render.renderelements.RE_DrawingProduction
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaDrawing
import de.brilaro.cewe.wdyppm.v1.AreaType
import de.brilaro.cewe.wdyppm.v1.Markers
import de.brilaro.ppmconverter.PPMConverter
import de.brilaro.wacom.model.Drawing
import java.io.File
import java.io.PrintWriter
import kotlin.math.roundToInt
import org.slf4j.LoggerFactory
import std.Result

internal fun CWProject<out ProjectDocumentBook>.uploadDrawings(graphics: IGraphics, folderPath: File) : Map<String, CMPPartialUpload>{
    val retMap = mutableMapOf<String, CMPPartialUpload>()
    LoggerFactory.getLogger(MCFExporter::class.java).info("CMPUploader == "+ PPMConverter.cmpUploader)
    // Without an uploader nothing is rendered or written, because the images could not be
    // referenced afterwards.
    if (PPMConverter.cmpUploader == null) return emptyMap()
    LoggerFactory.getLogger(MCFExporter::class.java).info("Converting Drawings to Images")
    // The block returns true on every path, including the paths that skip an area.
    model.get().eachArea {
        if (it.type == AreaType.Drawing && it.hasAbstraction(AreaDrawing::class.java)) {
            val rdrawObj = it.getAbstraction(AreaDrawing::class.java)
            val drawing = Drawing()

            // If the stored drawing stream cannot be parsed, the read yields false and this area
            // is skipped without rendering.
            if (!getDSPool().read(rdrawObj.drawing) {
                try {
                    drawing.readFromStream(it)
                    Result.ok(true)
                } catch (e: Exception) {
                    Result.ok(false)
                }
            }.get()) return@eachArea true
            try {
                val drawProd = WDYPPM2Render.convert(rdrawObj) as RDrawing
                // The first id in the entangled-area namespace selects the area that is converted
                // and handed to the renderer as surface.
                val markerID = it.markers.get(Markers.Namespace.AREA_SET_ENTANGLED).iterator().next()
                if (markerID != null) {
                    val surface = WDYPPM2Render.convert(this, model.get().getArea(markerID))
                    LoggerFactory.getLogger(MCFExporter::class.java).info("Creating ImageBitmap (${drawProd.width}, ${drawProd.height})")
                    // A zero or negative size would give an empty bitmap, so such drawings are
                    // skipped.
                    if (drawProd.width <= 0f || drawProd.height <= 0f) return@eachArea true
                    // Example: a drawing 1000 wide yields 283.527, so the bitmap is 284 pixels
                    // wide after rounding.
                    val renderSize = drawProd.width * 0.28352708f to drawProd.height * 0.28352708f
                    // Width is passed before height here, so the bitmap dimensions match
                    // renderSize.
                    val imgBitmap = graphics.createBitmap(renderSize.first.roundToInt(), renderSize.second.roundToInt())
                    val canvas = graphics.createCanvas(imgBitmap)
                    val drawingRenderer = RE_DrawingProduction()
                    // Render with the same scale factor used for the bitmap size
                    drawingRenderer.render(canvas, drawProd, 0.28352708f, surface, getDSPool())
                    // The file name is the area id plus .drawing.png, so each drawing area gets
                    // its own file in the data subdirectory.
                    val exportFile =
                        File(File(folderPath, PPMConverter.DATA_FILES_DIR_NAME), "${it.id}.drawing.png")
                    graphics.encodeFile(
                        imgBitmap,
                        exportFile,
                        IGraphics.IImageFormat.PNG,
                        100
                    )
                    LoggerFactory.getLogger(MCFExporter::class.java).info("Saving Drawing to : ${exportFile.absolutePath}")
                    // A null upload leaves the area out of the map, and printDrawing then writes
                    // nothing for it.
                    PPMConverter.cmpUploader!!.upload(exportFile)?.let { upload ->
                        retMap[it.id] = upload
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return@eachArea true
    }

    return retMap
}

internal fun PrintWriter.printDrawing(
    area: Area,
    cmpPhoto: CMPPartialUpload?,
    resizeable: String,
    top: Int,
    left: Int
) {

    // Nothing is printed unless the area has an AreaDrawing and an upload record exists for it.
    if (!area.hasAbstraction(AreaDrawing::class.java) || cmpPhoto == null) return

    val borderXMLString = getBorderXMLString(area)

    // The image is scaled so the uploaded bitmap fills the area width; for example, area width 500
    // and photo width 250 give scale 2.0.
    val scale: Float = area.width / cmpPhoto.width

    // Position values are rounded and then made relative to the given top and left offsets; for
    // example, area.top 120.6 with top 100 gives 21.
    println(
        """
                  <area isResizable="$resizeable" rotation="${area.rotation}" zposition="${area.z}" alpha="1" top="${(area.top.roundToInt() - top)}" areatype="imagearea" height="${area.height.roundToInt()}" width="${area.width.roundToInt()}" left="${(area.left.roundToInt() - left)}">
                     $borderXMLString
                    """.trimIndent()
    )
    // The image points to the uploaded photo by its CMP id instead of a local file.
    println(
        """
                         <image safeContainerLocation="persistent" top="0"  filename="cewemyfoto:foto#${cmpPhoto.id}" scale="$scale" useABK="1" left="0">
                         </image>""".trimIndent()
    )
    // Closes the area element opened in the first block, after the border and image elements.
    println("</area>")
}
