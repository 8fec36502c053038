/*
 * Holds the exported HTML text together with its alignment, font and colour strings.
 */
package de.brilaro.ppmconverter

data class AreaHtmlExportData(
    val html: String,
    val alignment: String,
    val fontName: String,
    val fontSize: String,
    val hexColor: String
)
