package de.brilaro.ppmconverter.ppm2mcf

import de.brilaro.cewe.book.DesignStyleV2.SVGUtil
import de.brilaro.cewe.book.ProjectDocumentBook
import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.resources.designstyle.V2.model.Color
import de.brilaro.cewe.resources.designstyle.V2.model.DesignElement
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaSVG
import de.brilaro.cewe.wdyppm.v1.AreaType
import de.brilaro.core.math.Vec4f
import de.brilaro.ppmconverter.PPMConverterException
import java.io.IOException
import java.util.regex.Pattern
import org.slf4j.LoggerFactory
import std.BinaryFunction
import std.datasource.DS

// two colors are considered equal if all four components match
private val sVectorComparator = BinaryFunction<Boolean, Vec4f, Vec4f> { a, b ->
    a.r == b.r && a.g == b.g && a.b == b.b && a.a == b.a
}
/**
 * Matches '#' followed by 3, 6 or 8 hex digits. Group 1 is the whole colour, including '#'.
 */
private val sHtmlColor = Pattern.compile("(#[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]([0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]([0-9a-fA-F][0-9a-fA-F])?)?)", Pattern.DOTALL)

private fun intColorToHex(color: Int, alpha: Int = 0xFF): String {
    // Writes alpha before the colour channels. For example, 0x123456 with the default alpha gives
    // "#ff123456". Bits above the low 24 of color are ignored.
    return "#" + String.format("%02x", alpha) + String.format("%02x", (color shr 16) and 0xFF) + String.format("%02x", (color shr 8) and 0xFF) + String.format("%02x", color and 0xFF)
}


/**
 * this precomputes some things for each clipart, which is very expensive.
 */
fun parseColorMappings(
        project: CWProject<out ProjectDocumentBook>,
        designStyle: DesignStyleV2,
): Map<String, Array<DesignElement.ColorMapping>> {
    // this are the "best" results
    val ppmColorMappingMap: MutableMap<String, Array<DesignElement.ColorMapping>> = LinkedHashMap<String, Array<DesignElement.ColorMapping>>()

    // we are looking for "any" colormapping which matches, when everything else fails. Since the clipart item has a hash, we check the resource if the content is the same
    val fallbackColorMappings = mutableMapOf<String, Array<DesignElement.ColorMapping>>()

    // A null hash is stored but reads back like a missing entry, so elements and areas without a
    // hash are computed again on every visit.
    val cachedDesignElementHashMap = mutableMapOf<String, String?>()
    val cachedAreaHashMap = mutableMapOf<String, String?>()


    designStyle.rulesets.rulesets.forEach { ruleset ->
        if (ruleset?.cliparts?.cliparts != null) {
            ruleset.cliparts.cliparts.filter { it?.colorMappings != null }.forEach { clipart ->
                ppmColorMappingMap[DesignElement.ColorMapping.hashCodeOf(clipart.colorMappings).toString()] = clipart.colorMappings

                // compute the target svg's and store them
                val previousValue = cachedDesignElementHashMap.get(clipart.designElementId)
                val currentSVGHash = if (null == previousValue) {
                    val h = getDesignElementSvgContentHash(project, SVGUtil.SvgType.Clipart, clipart)
                    cachedDesignElementHashMap.put(clipart.designElementId, h)
                    h
                } else previousValue

                if (currentSVGHash != null) {
                    project.model.get().eachArea { area ->
                        val previousAreaHashValue = cachedAreaHashMap.get(area.id)
                        val currentSVGAreaHash = if (previousAreaHashValue == null) {
                            val h = getAreaSvgContentHash(project, area)
                            cachedAreaHashMap[area.id] = h
                            h
                        } else previousAreaHashValue

                        // Every clipart whose rewritten SVG hash equals an area's SVG hash writes
                        // to that area id, so the last matching clipart in ruleset order is kept.
                        if (currentSVGAreaHash != null && currentSVGAreaHash == currentSVGHash) {
                            fallbackColorMappings[area.id] = clipart.colorMappings
                        }
                        true
                    }
                }
            }
        } else if (ruleset?.passepartouts?.passepartout != null) {
            ruleset.passepartouts.passepartout.filter { it?.colorMappings != null }.forEach { passepartout ->
                ppmColorMappingMap[DesignElement.ColorMapping.hashCodeOf(passepartout.colorMappings).toString()] = passepartout.colorMappings
            }
        }
    }
    LoggerFactory.getLogger(MCFExporter::class.java).info("fallbackColorMappings:" + fallbackColorMappings.size)

    // The right-hand map wins on key clashes, so an entry keyed by a mapping hash replaces a
    // fallback entry keyed by an area id with the same string.
    return fallbackColorMappings + ppmColorMappingMap
}

/**
 * Creates an old clipart colorconfiguration XML-strint for the given areatype. May return an empty String.
 */
fun Map<String, Array<DesignElement.ColorMapping>>.getClipartConfiguration(hash: String, area: Area): String {
    val oldColorConfiguration = StringBuilder()
    // The mapping hash is tried first, and the area id only when no hash entry exists.
    val colorMapping = get(hash) ?: get(area.id) //id here. yes i did it.
    if (colorMapping != null && colorMapping.isNotEmpty()) {
        oldColorConfiguration.append("<ClipartConfiguration mirror=\"\" applySpotColor=\"1\"><colors>")

        colorMapping.forEach { colorMap ->
            oldColorConfiguration.append("<color target=\"" + intColorToHex(colorMap.target.color) + "\" source=\"" + intColorToHex(colorMap.source.color) + "\"/>")
        }

        oldColorConfiguration.append("</colors></ClipartConfiguration>")
    }
    // Returns an empty string when neither key has a mapping or the mapping array is empty.
    return oldColorConfiguration.toString()
}


/**
 * Returns a hash code for the clipart SVG which changes if any color in the clipart is modified. Returns null if not possible.
 */
private fun getDesignElementSvgContentHash(
        project: CWProject<out ProjectDocumentBook>,
        type: SVGUtil.SvgType,
        elem: DesignElement,
): String? {
    val clipartFileId = SVGUtil.findClipartSVG(project.cwResources.vfsPool, elem.designElementId, type)
    if (clipartFileId != null) {
        try {
            val svgContent = project.cwResources.vfsPool.execute(clipartFileId) { tx ->
                DS.readText(tx, clipartFileId, "UTF-8")
            }.assertOk().get()

            // surrounding all filled vetrices with a different color, is sufficient enough to get a cache mark, which changes if one of the original colors has changed.
            // we don't want to store the svg in heap, instead we only build a hashsum, which must be sufficient enough.
            // note, that opacity values must also match, otherwise this will change the hashsum
            val sb = StringBuilder()
            // Reserves half as much again as the input length, because replacements such as
            // rgba(...) can be longer than the hex code they replace.
            sb.ensureCapacity(svgContent.length * 3 / 2) // just a guess to avoid exponential growth
            val matcher = sHtmlColor.matcher(svgContent)
            var offset = 0;
            while (matcher.find()) {
                val start = matcher.start(1)
                val end = matcher.end(1)
                val rawColor = svgContent.substring(start, end)
                val color = translateHtmlColor(rawColor)

                // Only the first mapping whose source equals the colour is applied. A colour with
                // no matching source stays in the original text, because offset is not advanced.
                for (colorMapping in elem.colorMappings) {
                    if (sVectorComparator.apply(color, styleV2ColorToVec4f(colorMapping.source))) {
                        sb.append(svgContent, offset, start).append(printColor(styleV2ColorToVec4f(colorMapping.target)))
                        offset = end;
                        break
                    }
                }
                // Restarts the search right after the current match, so replaced text is never
                // scanned again.
                matcher.region(end, svgContent.length)
            }

            if (offset < svgContent.length) {
                sb.append(svgContent, offset, svgContent.length)
            }

            // Only the decimal String.hashCode of the rewritten SVG is kept, not the text itself.
            return sb.toString().hashCode().toString()// TODO better use a cryptographic hash, or check if the string.hashCode is uniquely enough
        } catch (e: Throwable) {
            // Any failure while locating, reading or rewriting the SVG is rethrown as an
            // IOException.
            throw IOException(e)
        }
    }
    return null
}

// ich habe in der WDY seiten im hintergrund immer als svg vorliegen ?
private fun getAreaSvgContentHash(project: CWProject<out ProjectDocumentBook>, area: Area): String? {
    // Only SVG areas with a non-empty SVG abstraction give a hash. Every other area gives null.
    if (area.type == AreaType.SVG && area.hasAbstraction(AreaSVG::class.java)) {
        // then this area is not empty, but we are not yet sure whether it yet has our svg
        val areaSVG = area.getAbstraction(AreaSVG::class.java);
        if (!areaSVG.isEmpty) {
            val svgId = area.getAbstraction(AreaSVG::class.java).svg
            // The hash is taken over the raw area SVG text, with no colour rewriting, so it can
            // only equal a clipart hash after that clipart's mappings have been applied.
            val ts = project.dsPool.execute(svgId) { tr ->
                DS.readText(tr, svgId, "UTF8").map { content -> content.hashCode().toString() }
            }.logErr().getOrThrow {
                PPMConverterException.Export(it.asException().toString())
            }
            return ts
        }
    }
    return null
}

/**
 * Channels are kept as floats from 0 to 255 so they compare directly with the values from
 * translateHtmlColor.
 */
private fun styleV2ColorToVec4f(c: Color): Vec4f {
    @Suppress("SpellCheckingInspection") return Vec4f(
            com.brilaro.wdg.Color.red(c.color).toFloat(),
            com.brilaro.wdg.Color.green(c.color).toFloat(),
            com.brilaro.wdg.Color.blue(c.color).toFloat(),
            com.brilaro.wdg.Color.alpha(c.color).toFloat()
    )
}

private fun translateHtmlColor(htmlColor: String): Vec4f {
    // Alpha defaults to 255 (opaque) for formats that carry no alpha digits.
    val rgba = Vec4f(.0f, .0f, .0f, 255f)

    // #RGB
    // #ARGB
    // #RRGGBB
    // #AARRGGBB

    when (htmlColor.length) {
        4 -> {
            // A single digit is scaled by 17, so "f" becomes 255 and "#fff" equals a mapping
            // source of 255.
            rgba.r = htmlColor.substring(1, 2).toInt(16) * 17f
            rgba.g = htmlColor.substring(2, 3).toInt(16) * 17f
            rgba.b = htmlColor.substring(3, 4).toInt(16) * 17f
        }

        5 -> {
            rgba.a = htmlColor.substring(1, 2).toInt(16) * 16f
            rgba.r = htmlColor.substring(2, 3).toInt(16) * 16f
            rgba.g = htmlColor.substring(3, 4).toInt(16) * 16f
            rgba.b = htmlColor.substring(4, 5).toInt(16) * 16f
        }

        7 -> {
            // Two digits are read as-is, so "ff" becomes 255.
            rgba.r = htmlColor.substring(1, 3).toInt(16).toFloat()
            rgba.g = htmlColor.substring(3, 5).toInt(16).toFloat()
            rgba.b = htmlColor.substring(5, 7).toInt(16).toFloat()
        }

        9 -> {
            rgba.a = htmlColor.substring(1, 3).toInt(16).toFloat()
            rgba.r = htmlColor.substring(3, 5).toInt(16).toFloat()
            rgba.g = htmlColor.substring(5, 7).toInt(16).toFloat()
            rgba.b = htmlColor.substring(7, 9).toInt(16).toFloat()
        }

        else -> {
            // Lengths other than 4, 5, 7 and 9 throw. Inside the hash function this surfaces as an
            // IOException.
            throw IllegalArgumentException("unknown format")
        }
    }

    return rgba

}

/**
 * An opaque colour is printed as #rrggbb. Otherwise rgba() is used with alpha as an integer from 0
 * to 255. For example, alpha 128 gives "rgba(r,g,b,128)".
 */
private fun printColor(color: Vec4f): String {
    return if (color.a >= 255) {
        "#%02x%02x%02x".format(color.r.toInt(), color.g.toInt(), color.b.toInt())
    } else "rgba(%d,%d,%d,%d)".format(color.r.toInt(), color.g.toInt(), color.b.toInt(), color.a.toInt())
}
