/*
 * Builds the MCF border element for an area from its colour-stroke border settings. It returns an
 * empty string when the area has no AreaBorder or when the settings are of another kind, so
 * callers can splice the result in unconditionally.
 */
package de.brilaro.ppmconverter.ppm2mcf

import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaBorder
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke
import kotlin.math.roundToInt

internal fun getBorderXMLString(area: Area): String {

    if (!area.hasAbstraction(AreaBorder::class.java)) return ""

    area.getAbstraction(AreaBorder::class.java)?.let { border ->

        (border.borderSettings as? BorderColorStroke.BorderSettingsColorStroke)?.let { strokeBorder ->

            val position =
                when ((strokeBorder.position().get() as BorderColorStroke.BorderSettingsColorStroke.StrokePosition).ordinal) {
                    // Only ordinals 0 and 1 are named; any other stroke position becomes outside.
                    0 -> "inside"
                    1 -> "centered"
                    else -> "outside"
                }

            // Each channel is scaled by 255, rounded and written as two lowercase hex digits; for
            // example, 0.5 gives 127.5, rounds to 128 and is written as 80.
            val red = String.format("%02x", ((strokeBorder.colorRed().get() as Number).toFloat() * 255).roundToInt())
            val green =
                String.format("%02x", ((strokeBorder.colorGreen().get() as Number).toFloat() * 255).roundToInt())
            val blue = String.format("%02x", ((strokeBorder.colorBlue().get() as Number).toFloat() * 255).roundToInt())
            // A fixed ff precedes the three channels, so red 1, green 0.5 and blue 0 give
            // #ffff8000.
            val colorHex = "#ff$red$green$blue"

            // Rounding happens before multiplying, so width 2.6 becomes 3 and then 30.
            val width = (strokeBorder.width().get() as Number).toFloat().roundToInt() * 10

            return "<border enabled=\"1\" position=\"$position\" width=\"$width\" color=\"$colorHex\" applySpotColor=\"0\" />"
        }
    }

    return ""
}
