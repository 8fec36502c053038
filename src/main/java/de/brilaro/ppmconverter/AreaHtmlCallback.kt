/*
 * Converts an AreaHtml into HTML text plus alignment, font and colour for export.
 */
package de.brilaro.ppmconverter

import de.brilaro.cewe.wdyppm.v1.AreaHtml

interface AreaHtmlCallback {
    fun call(areaHtml: AreaHtml): AreaHtmlExportData
}
