/*
 * The private constructor limits subclasses to the two nested ones, each prefixing its message.
 */
package de.brilaro.ppmconverter

sealed class PPMConverterException private constructor(msg: String) : Exception(msg) {

    class Export(msg: String) : PPMConverterException("PPMExport failed! Reason: $msg")

    class Import(msg: String) : PPMConverterException("MCFImport failed! Reason: $msg")

}
