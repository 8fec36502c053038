/*
 * Writes one SVG area as an MCF area XML element to this writer, with its position given relative
 * to the top and left offsets. The last path segment of the SVG reference decides the output. If
 * splitting it on "_" does not give exactly three parts, the writer gets a spinelogoarea that
 * holds only the border XML. Otherwise the first part is looked up as a clipart through the
 * project's DLC manager. Its data-source children are then listed, and the first child named like
 * ".xml" supplies the clipart file name for a clipartarea with its color configuration.
 */
package de.brilaro.ppmconverter.ppm2mcf

import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.resources.designstyle.V2.model.DesignElement
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaSVG
import de.brilaro.ppmconverter.PPMConverterException
import de.brilaro.xml.serializer.reflection.XMLHelper
import std.Result
import std.concurrent.AsyncErr
import std.datasource.DS
import std.datasource.DTO
import std.datasource.abstractions.dao.DTDisplayName
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.Id
import java.io.PrintWriter
import kotlin.math.roundToInt
import org.slf4j.LoggerFactory

fun PrintWriter.printSVG(
    project: CWProject<*>,
    area: Area,
    top: Int,
    left: Int,
    lookupColorMappings: Map<String, Array<DesignElement.ColorMapping>>,
) {
    // The abstraction must exist before getAbstraction is called; a missing one fails the whole
    // export with an Export exception.
    if (!area.hasAbstraction(AreaSVG::class.java)) {
        throw PPMConverterException.Export("Area with AreaType SVG has no AreaSVG abstraction")
    }

    val areaSVG = area.getAbstraction(AreaSVG::class.java)
    // A null or empty SVG is not an error for the caller: it is logged, nothing is written and the
    // function returns normally.
    if (areaSVG.svg == null || areaSVG.isEmpty) {
        LoggerFactory.getLogger(MCFExporter::class.java)
            .error("areaSVG.svg is null. Will not draw nonexistent SVG")
        return
    }

    val svgLS = areaSVG.svg.getLastSegment()
    val withoutDs = getBorderXMLString(area)
    var retValue: String
    // Example: a last segment "a_b_c.svg" splits into three parts, giving clipartName "c" and the
    // lookup key "a".
    var clipartId = (svgLS).split("_")
    if (clipartId.size != 3) {
        // not a DLC clipart id: written as a spine logo area
        retValue =
            """
                                <area height="${area.height.roundToInt()}" top="${area.top.roundToInt() - top}" rotation="${area.rotation}" zposition="${area.z}" left="${area.left.roundToInt() - left}" width="${area.width.roundToInt()}" areatype="spinelogoarea" isResizable="0" alpha="1">
                                  $withoutDs
                                  </area>
                            """.trimIndent()
        println(retValue)
        return
    }

    val clipartName = clipartId.last().removeSuffix(".svg")

    val clipartName_stuff = clipartId[0]

    // await blocks until the lookup finishes; an error is printed and then turned into an Export
    // exception.
    val promise: Result<Id, AsyncErr> = project.cwResources.dlcManager.getClipart(clipartName_stuff).await()
    if (promise.hasErr()) {
        promise.err.print()
        throw PPMConverterException.Export("DLCManager failed: No such Clipart")
    }
    val clipart: Id = promise.get()

    val dlcChildren: List<DTO> = DS.list(project.dsPool, clipart).get()

    // Children without ".xml" in their display name are skipped; if no child matches, nothing is
    // written for this area.
    children@ for (child in dlcChildren) {
        val childName = child.getAbstraction(DTDisplayName::class.java).get().value

        when {
            childName.contains(".xml") -> {
                val xmlId = child.getAbstraction(DTId::class.java).get()
                val svg = project.dsPool.read(xmlId.value) { inputStream ->
                    val builder = StringBuilder()
                    // lines are joined without separators
                    inputStream.bufferedReader(Charsets.UTF_8).lineSequence().forEach { builder.append(it) }
                    Result.ok(builder.toString())
                }.get()

                val xmlSVG = XMLHelper.load(svg)
                val start = xmlSVG.documentElement

                // The "file" attribute of the first clipart element in the loaded XML becomes the
                // suffix of the clipart uniqueName.
                val parentName = start.getElementsByTagName("clipart").item(0).attributes.getNamedItem("file").nodeValue

                val clipartConfig = lookupColorMappings.getClipartConfiguration(clipartName, area)

                retValue =
                    """
                                <area height="${area.height.roundToInt()}" top="${area.top.roundToInt() - top}" rotation="${area.rotation}" zposition="${area.z}" left="${area.left.roundToInt() - left}" width="${area.width.roundToInt()}" areatype="clipartarea" isResizable="1" alpha="1">
                                   <designElementIDs clipart="$clipartName_stuff"/>
                                   $withoutDs
                                    <clipart uniqueName="clipart_$parentName">
                                        $clipartConfig
                                    </clipart>
                                  </area>
                            """.trimIndent()

                println(retValue)

                // Stops at the first matching child, so each call writes at most one clipart area.
                break@children
            }
        }
    }
}
