/*
 * Writes one text area as area XML to the PrintWriter, built from a layout Area that carries an
 * AreaHtml abstraction. The callback turns that abstraction into the html, font, alignment and
 * text color to use. The function then prints three things in a fixed order: an opening area
 * element with position, border and background, a text element that wraps the html in CDATA, and
 * the closing area tag.
 */
package de.brilaro.ppmconverter.ppm2mcf

import com.brilaro.wdg.Color

import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaDrawing
import de.brilaro.cewe.wdyppm.v1.AreaHtml
import de.brilaro.ppmconverter.AreaHtmlCallback
import de.brilaro.ppmconverter.PPMConverterException
import de.brilaro.ppmconverter.convertToMCFType

import java.io.PrintWriter

import kotlin.math.roundToInt

fun PrintWriter.printHtml(
    area: Area,
    resizeable: String,
    top: Int,
    left: Int,
    areaHtmlCallback: AreaHtmlCallback
) {
    // The AreaHtml abstraction is a precondition, and its absence fails the export with an Export
    // exception rather than printing a partial area.
    if (!area.hasAbstraction(AreaHtml::class.java)) throw PPMConverterException.Export("Area with AreaType Html has no AreaHtml abstraction")
    if (area.hasAbstraction(AreaDrawing::class.java)) return//TODO: support for drawing areas
    val abstr = area.getAbstraction(AreaHtml::class.java)
    // The callback supplies everything rendered (html, fontName, fontSize, alignment, hexColor);
    // this function only lays it into markup.
    val data = areaHtmlCallback.call(abstr)
    val aFont =
        "${data.fontName},${data.fontSize},-1,5,75,0,0,0,0,0"
    // The same ARGB int is written twice, as #aarrggbb hex for textFormat and as unsigned decimal
    // for the area, e.g. opaque black 0xFF000000 gives "#ff000000" and 4278190080, where toLong
    // alone would give -16777216.
    val argb = abstr.backgroundColor
    val alphaHex = String.format("%02x", Color.alpha(argb))
    val redHex = String.format("%02x", Color.red(argb))
    val greenHex = String.format("%02x", Color.green(argb))
    val blueHex = String.format("%02x", Color.blue(argb))
    val hexStringBackground = "#$alphaHex$redHex$greenHex$blueHex"
    // unsigned decimal value of the ARGB color
    val backgroundColor = argb.toLong() and 0xffffffffL
    val borderDef = getBorderXMLString(area)

    val rotation = area.rotation
    val zIndex = area.z
    // Coordinates are made relative to the given top and left offsets; top is rounded first, while
    // left, width and height go out unrounded.
    val y = area.top.roundToInt() - top
    val areaType = area.type


    val aString = """
                  <area isResizable="$resizeable" backgroundcolor="$backgroundColor" rotation="$rotation" zposition="$zIndex" alpha="1" top="${y}" areatype="${areaType.convertToMCFType()}" height="${area.height}" width="${area.width}" left="${area.left - left}">
                     ${borderDef}
                    """.trimIndent()
    println(aString)


    // isSpineText is 1 only for the ceweTag "spine", and a null ceweTag becomes areaTextType
    // "content"; in the html, every "> " loses its space, so "<p> Hi</p>" becomes "<p>Hi</p>".
    println(
        """<text isSpineText="${if (abstr.ceweTag == "spine") 1 else 0}" applySpotColor="0" areaTextType="${abstr.ceweTag ?: "content"}">
                            <![CDATA[${data.html.replace("> ", ">").trim()}]]>
                            <outline width="1" enabled="0"/>
                            <textFormat Alignment="${data.alignment}" VerticalIndentMargin="50" foregroundColor="${data.hexColor}" font="$aFont" IndentMargin="0" backgroundColor="$hexStringBackground" hasOutline="0" />
                            </text>
                        """.trimMargin()
    )


    // This closes the area opened above, so it must come after the text element.
    println("</area>")
}
